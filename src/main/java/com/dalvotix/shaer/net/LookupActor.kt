/*
 * Resolves a handle to a Friend. It follows the `self` link of the WebFinger answer from the
 * handle's host, then fetches the profile. An unparsable handle, a missing link or any failure
 * gives null.
 */
package com.dalvotix.shaer.net

import com.dalvotix.shaer.model.Friend

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun DalvotixClient.lookupActor(handle: String): Friend? = withContext(Dispatchers.IO) {
	runCatching {
		val h = Handle.parse(handle) ?: return@runCatching null
		val wf = "https://${h.host}/.well-known/webfinger?resource=${URLEncoder.encode("acct:${h.user}@${h.host}", "UTF-8")}"
		val self = DalvotixClient.webfingerSelf(JSONObject(DalvotixClient.getBody(wf, "application/jrd+json"))) ?: return@runCatching null
		fetchActorProfile(self)
	}.getOrNull()
}
