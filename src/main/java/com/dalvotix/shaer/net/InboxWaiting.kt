/*
 * Reads the inbox once, optionally as a long poll. With a cursor and a positive wait, the server
 * is asked to hold the request until something changes after that cursor. The answer becomes an
 * InboxRead holding the notes, capabilities and next cursor; for a page of changes it also holds
 * the ids removed by Delete activities.
 */
package com.dalvotix.shaer.net

import com.dalvotix.shaer.net.DalvotixClient.InboxRead

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun DalvotixClient.inboxWaiting(
	since: String?,
	wait: Int,
	changesOnly: Boolean = false,
): InboxRead = withContext(Dispatchers.IO) {
	// Without a cursor, or with wait 0, the plain inbox URL is read. For example, since "c1", wait
	// 30 and changesOnly give `inbox?since=c1&wait=30&changes=1`.
	val url = if (!since.isNullOrEmpty() && wait > 0) {
		val scheiding = if (server.inbox.contains('?')) "&" else "?"
		val verschil = if (changesOnly) "&changes=1" else ""
		"${server.inbox}${scheiding}since=${URLEncoder.encode(since, "UTF-8")}&wait=$wait$verschil"
	} else server.inbox
	val c = (URL(url).openConnection() as HttpURLConnection).apply {
		connectTimeout = 15000
		// A wait of 30 allows 50 seconds before timing out.
		readTimeout = (wait + 20) * 1000
		setRequestProperty("Accept", apJson)
		token?.let { setRequestProperty("Authorization", "Bearer $it") }
	}
	try {
		val code = c.responseCode
		if (code == 401) throw C2SException("Session expired", expired = true)
		// 304 means nothing changed, so the old cursor is kept with default caps.
		if (code == 304) return@withContext InboxRead(emptyList(), Caps(), since, changed = false)
		if (code !in 200..299) throw C2SException("inbox read failed ($code)", status = code)
		val doc = JSONObject(c.inputStream.bufferedReader().readText())
		val deel = doc.optString("type") == "OrderedCollectionPage"
		val weg = mutableListOf<String>()
		if (deel) {
			val arr = doc.optJSONArray("orderedItems") ?: JSONArray()
			for (i in 0 until arr.length()) {
				val a = arr.optJSONObject(i)
				if (a != null && a.optString("type") == "Delete") {
					val ref = a.optJSONObject("object")?.optStringOrNull("id")
						?: a.optStringOrNull("object")
					ref?.let { weg += it }
				}
			}
		}
		InboxRead(
			notes = DalvotixClient.collectionNotes(doc),
			caps = DalvotixClient.parseCaps(doc.optJSONObject("shaer:capabilities")),
			cursor = doc.optString("shaer:cursor").ifEmpty { null },
			changed = true,
			partial = deel,
			gone = weg,
		)
	} finally {
		c.disconnect()
	}
}
