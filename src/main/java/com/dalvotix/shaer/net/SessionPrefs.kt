/*
 * Stores the signed-in handle, its server record, the installed theme names and the active theme
 * in one private SharedPreferences file. The server record is turned into a JSON string by
 * serverToJson and read back by serverFromJson. Every write uses apply, so it is queued rather
 * than written at once.
 */
package com.dalvotix.shaer.net

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Persists the signed-in session (handle + the resolved DalvotixServer) and the
 * installed/active theme names.
 */
class SessionPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun saveSession(handle: String, server: DalvotixServer) {
        prefs.edit()
            .putString(HANDLE, handle)
            .putString(SERVER, serverToJson(server).toString())
            .apply()
    }

    fun savedHandle(): String? = prefs.getString(HANDLE, null)

    /**
     * If the stored JSON is malformed or lacks a required field, runCatching turns the failure
     * into null, so callers see the same result as when no session is saved.
     */
    fun savedServer(): DalvotixServer? =
        prefs.getString(SERVER, null)?.let { runCatching { serverFromJson(JSONObject(it)) }.getOrNull() }

    fun clearSession() {
        prefs.edit().remove(HANDLE).remove(SERVER).apply()
    }

    // --- Installed themes, by name. ---
    fun addTheme(name: String) {
        // Builds a new set from the current one plus the name, so a duplicate leaves it unchanged
        // and the set returned by SharedPreferences is never modified in place.
        prefs.edit().putStringSet(THEMES, installedThemes() + name).apply()
    }

    fun installedThemes(): Set<String> = prefs.getStringSet(THEMES, emptySet()) ?: emptySet()

    /** The active theme name; "bundled" when none has been set. */
    fun activeTheme(): String = prefs.getString(ACTIVE_THEME, null) ?: "bundled"

    fun setActiveTheme(id: String) {
        prefs.edit().putString(ACTIVE_THEME, id).apply()
    }

    companion object {
        private const val PREFS = "shaer.session"
        private const val HANDLE = "handle"
        private const val SERVER = "server"
        private const val THEMES = "themes"
        private const val ACTIVE_THEME = "activeTheme"

        fun serverToJson(s: DalvotixServer): JSONObject = JSONObject().apply {
            put("actorId", s.actorId)
            put("username", s.username)
            put("outbox", s.outbox)
            put("inbox", s.inbox)
            // putOpt skips null values, so an absent endpoint leaves no key behind.
            putOpt("authorizationEndpoint", s.authorizationEndpoint)
            putOpt("tokenEndpoint", s.tokenEndpoint)
            putOpt("registrationEndpoint", s.registrationEndpoint)
            putOpt("uploadMedia", s.uploadMedia)
            putOpt("followers", s.followers)
            putOpt("following", s.following)
        }

        /**
         * The four required fields use getString and throw if missing. The optional ones read as
         * empty when absent, and ifEmpty maps that back to null.
         */
        fun serverFromJson(o: JSONObject): DalvotixServer = DalvotixServer(
            actorId = o.getString("actorId"),
            username = o.getString("username"),
            outbox = o.getString("outbox"),
            inbox = o.getString("inbox"),
            authorizationEndpoint = o.optString("authorizationEndpoint").ifEmpty { null },
            tokenEndpoint = o.optString("tokenEndpoint").ifEmpty { null },
            registrationEndpoint = o.optString("registrationEndpoint").ifEmpty { null },
            uploadMedia = o.optString("uploadMedia").ifEmpty { null },
            followers = o.optString("followers").ifEmpty { null },
            following = o.optString("following").ifEmpty { null },
        )
    }
}
