package com.dalvotix.shaer.net

import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Resolves a handle to its server: WebFinger gives the actor, and the actor document gives the
 * collections and OAuth endpoints. All requests are made without a token.
 */
internal class DalvotixServerDiscovery(private val raw: String) {

    suspend fun discover(): DalvotixServer {
        val handle = Handle.parse(raw)
            ?: throw C2SException("That's not a handle: $raw. Try @you@server.")

        // The handle's acct is form-encoded into the WebFinger resource query on the handle's own
        // host.
        val wfUrl = "https://${handle.host}/.well-known/webfinger?resource=${URLEncoder.encode(handle.acct, "UTF-8")}"
        val jrd = JSONObject(DalvotixClient.getBody(wfUrl, "application/activity+json"))
        // A JRD without a self link means the host can't be used.
        val actorId = DalvotixClient.webfingerSelf(jrd)
            ?: throw C2SException("${handle.host} isn't a fediverse server.")

        val actor = JSONObject(DalvotixClient.getBody(actorId, "application/activity+json"))
        // The outbox is the only field that must be present. Every other field is optional or has
        // a fallback.
        val outbox = actor.optStringOrNull("outbox")
            ?: throw C2SException("${handle.host} isn't a fediverse server.")
        val ep = actor.optJSONObject("endpoints")
        // Without a registration endpoint in the actor document, fall back to the OAuth
        // authorization server metadata at the actor's origin; any failure there leaves it null.
        val registration = ep?.optStringOrNull("oauthRegistrationEndpoint")
            ?: runCatching {
                val uri = URI(actorId)
                // Only the scheme, host and port are kept, so any path in the actor id is dropped.
                val instance = "${uri.scheme}://${uri.rawAuthority}"
                JSONObject(DalvotixClient.getBody("$instance/.well-known/oauth-authorization-server", "application/json"))
                    .optStringOrNull("registration_endpoint")
            }.getOrNull()

        // A missing inbox falls back to the outbox. Followers and following fall back to paths
        // under the actor id.
        return DalvotixServer(
            actorId = actorId,
            username = actor.optStringOrNull("preferredUsername") ?: handle.user,
            outbox = outbox,
            inbox = actor.optStringOrNull("inbox") ?: outbox,
            authorizationEndpoint = ep?.optStringOrNull("oauthAuthorizationEndpoint"),
            tokenEndpoint = ep?.optStringOrNull("oauthTokenEndpoint"),
            registrationEndpoint = registration,
            uploadMedia = ep?.optStringOrNull("uploadMedia"),
            followers = actor.optStringOrNull("followers") ?: "$actorId/followers",
            following = actor.optStringOrNull("following") ?: "$actorId/following",
        )
    }
}
