package com.dalvotix.shaer.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads one page of a conversation: the notes in `orderedItems` and the `next` page link.
 * Returns `null` when the page can't be fetched or read.
 */
internal class ConversationPageLoader(private val url: String, private val client: DalvotixClient) {

    suspend fun load(): ConversationPage? = runCatching {
        val o = JSONObject(
            DalvotixClient.getBody(
                url,
                accept = client.apJson,
                bearer = client.token,
            ),
        )
        // A page without orderedItems reads as empty, not as a failure.
        val items = o.optJSONArray("orderedItems") ?: JSONArray()
        ConversationPage(
            notes = (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let { obj -> DalvotixClient.noteFromObj(obj) } },
            next = o.optStringOrNull("next"),
        )
    }.getOrNull()
}
