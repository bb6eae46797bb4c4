package com.dalvotix.shaer.net

import org.json.JSONObject

// Pairs a key with its string value, or null when the value is missing or empty.
private class ParseActorField(private val q: JSONObject) : (String) -> Pair<String, String>? {
    /**
     * optString returns an empty string for a missing key and "null" for a JSON null, so missing,
     * null and empty values all give null.
     */
    override fun invoke(k: String): Pair<String, String>? = q.optString(k).takeIf { it.isNotEmpty() && !q.isNull(k) }?.let { k to it }
}
