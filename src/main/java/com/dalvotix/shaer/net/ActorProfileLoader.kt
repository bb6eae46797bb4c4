/*
 * Fetches the actor document at uri with the client's Accept type and token and reads it into a
 * Friend, or null on any failure.
 */
package com.dalvotix.shaer.net

import com.dalvotix.shaer.model.Friend
import org.json.JSONObject

class ActorProfileLoader(private val uri: String, private val client: DalvotixClient) {
    suspend fun load(): Friend? = runCatching {
        val o = JSONObject(DalvotixClient.getBody(uri, accept = client.apJson, bearer = client.token))
        // A missing or empty id falls back to the requested uri.
        Friend(
            uri = o.optString("id").ifEmpty { uri },
            name = o.optStringOrNull("name"),
            username = o.optStringOrNull("preferredUsername"),
            iconUrl = o.optJSONObject("icon")?.optStringOrNull("url"),
        )
    }.getOrNull()
}
