package com.dalvotix.shaer.net

import android.content.Context

/**
 * Remembers the OAuth client id this device registered with each instance.
 * The key is a fixed prefix, the redirect uri and the endpoint, joined by '|'.
 */
class ClientRegistrations(context: Context) {

    private val prefs =
            context.getSharedPreferences("shaer_oauth_clients", Context.MODE_PRIVATE)

    fun clientId(endpoint: String): String? = prefs.getString(key(endpoint), null)

    fun remember(id: String, endpoint: String) {
        // Overwrites any earlier id for the endpoint; apply() writes to disk in the background,
        // but reads see the new id immediately.
        prefs.edit().putString(key(endpoint), id).apply()
    }

    fun forget(endpoint: String) {
        prefs.edit().remove(key(endpoint)).apply()
    }

    companion object {
        /**
         * The prefix never changes, so endpoints alone tell keys apart.
         */
        internal fun key(endpoint: String): String =
                "shaer.oauth.client|com.dalvotix.shaer:/oauth|$endpoint"
    }
}
