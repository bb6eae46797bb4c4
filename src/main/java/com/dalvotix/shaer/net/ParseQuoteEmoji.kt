package com.dalvotix.shaer.net

import org.json.JSONObject

/** Pairs an emoji key of a quote with its string value, or null when there is none. */
private class ParseQuoteEmoji(private val e: JSONObject) : (String) -> Pair<String, String>? {
    /**
     * A null result lets a caller drop keys that have no emoji value.
     */
    override fun invoke(k: String): Pair<String, String>? = e.optStringOrNull(k)?.let { k to it }
}
