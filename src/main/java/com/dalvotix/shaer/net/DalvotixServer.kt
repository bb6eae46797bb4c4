package com.dalvotix.shaer.net

import java.net.URI

data class DalvotixServer(
    val actorId: String,
    val username: String,
    val outbox: String,
    val inbox: String,
    val authorizationEndpoint: String?,
    val tokenEndpoint: String?,
    val registrationEndpoint: String?,
    val uploadMedia: String?,
    val followers: String?,
    val following: String?
) {
    /**
     * All three endpoints must be present; any single null disables client-to-server support.
     */
    val supportsC2S: Boolean get() =
        authorizationEndpoint != null && tokenEndpoint != null && registrationEndpoint != null

    /** scheme://host[:port] of the actor id, or the actor id itself if it can't be parsed. */
    val origin: String get() = runCatching {
        val u = URI(actorId)
        // URI reports -1 when no port is given, so none is appended and no default is filled in.
        val port = if (u.port > 0) ":${u.port}" else ""
        "${u.scheme}://${u.host}$port"
    }.getOrDefault(actorId)
}
