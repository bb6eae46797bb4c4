/*
 * Reads the note at a URI with the account's token and parses it; any failure gives null.
 */
package com.dalvotix.shaer.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun DalvotixClient.fetchNote(uri: String): C2SNote? = withContext(Dispatchers.IO) {
	runCatching { DalvotixClient.noteFromObj(JSONObject(DalvotixClient.getBody(uri, apJson, token))) }.getOrNull()
}
