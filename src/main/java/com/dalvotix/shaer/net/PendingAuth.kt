package com.dalvotix.shaer.net

import org.json.JSONException
import org.json.JSONObject

/**
 * The transient OAuth exchange parameters kept (as JSON) while the user is in the browser. On
 * return, completing the login needs not just the code but the PKCE verifier and the client that
 * was registered, all of which this bundles.
 *
 * `remembered` is the "keep me signed in" choice made at login time, carried across the browser
 * round-trip.
 */
data class PendingAuth(
    val actorId: String,
    val clientId: String,
    val verifier: String,
    val state: String,
    val registration: String? = null,
    val remembered: Boolean = false,
    /** The server the sign-in was begun against, so the redirect can finish it after a restart. */
    val server: DalvotixServer? = null,
) {
    /** The server to finish the sign-in against. */
    fun asServer(): DalvotixServer =
        server ?: throw C2SException("This sign-in lost track of its server. Sign in again.")

    @Throws(JSONException::class)
    fun toJson(): String = JSONObject()
        .put("actorId", actorId)
        .put("clientId", clientId)
        .put("verifier", verifier)
        .put("state", state)
        .put("registration", registration ?: JSONObject.NULL)
        .put("remembered", remembered)
        .put("server", server?.let { SessionPrefs.serverToJson(it) } ?: JSONObject.NULL)
        .toString()

    companion object {
        // Returns null rather than throwing when the stored text is malformed or lacks any of the
        // four required strings.
        fun fromJson(s: String): PendingAuth? = runCatching {
            val o = JSONObject(s)
            // A stored JSON null can come back from optString as the text "null", so both that and
            // an empty string map back to no registration.
            PendingAuth(
                o.getString("actorId"), o.getString("clientId"),
                o.getString("verifier"), o.getString("state"),
                o.optString("registration").let { if (it.isNotEmpty() && it != "null") it else null },
                o.optBoolean("remembered", false),
                o.optJSONObject("server")?.let { runCatching { SessionPrefs.serverFromJson(it) }.getOrNull() },
            )
        }.getOrNull()
    }
}
