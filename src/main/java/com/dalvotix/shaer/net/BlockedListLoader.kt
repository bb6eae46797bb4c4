/*
 * Fetches the collection at url with the client's Accept type and token, returning its uris.
 */
package com.dalvotix.shaer.net

internal class BlockedListLoader(private val url: String, private val client: DalvotixClient) {
    suspend fun load(): List<String> = DalvotixClient.collectionUris(
        DalvotixClient.pagedDocument(url, accept = client.apJson, bearer = client.token),
    )
}
