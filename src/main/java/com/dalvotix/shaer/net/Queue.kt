/*
 * Reads the paged collection at a URL with the account's token, merging its pages.
 */
package com.dalvotix.shaer.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun DalvotixClient.queue(url: String): JSONObject = withContext(Dispatchers.IO) {
	DalvotixClient.pagedDocument(url, apJson, token)
}
