/*
 * Reads the `shaer:guardians` value of the actor document at a URI and flattens it into a list of
 * non-empty actor ids. Any fetch or parse failure gives an empty list.
 */
package com.dalvotix.shaer.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun DalvotixClient.fetchGuardians(uri: String): List<String> = withContext(Dispatchers.IO) {
	runCatching {
		val g = JSONObject(DalvotixClient.getBody(uri, apJson, token)).opt("shaer:guardians")
		// An array may mix objects and strings, an object contributes its `items`, and a lone
		// string becomes a one-item list.
		when (g) {
			is JSONArray -> (0 until g.length()).mapNotNull { i ->
				// Object entries carry their id; plain entries are the id itself
				val o = g.optJSONObject(i)
				if (o != null) o.optStringOrNull("id") else g.optString(i).ifEmpty { null }
			}.filter { it.isNotEmpty() }
			is String -> if (g.isNotEmpty()) listOf(g) else emptyList()
			is JSONObject -> g.optJSONArray("items")?.let { a ->
				(0 until a.length()).mapNotNull { a.optString(it).ifEmpty { null } }
			} ?: emptyList()
			else -> emptyList()
		}
	}.getOrDefault(emptyList())
}
