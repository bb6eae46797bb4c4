package com.dalvotix.shaer.net

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Looks up the identities a did's WebFinger record links to. Only the first five self links are
 * fetched, and links whose record can't be fetched or read are skipped.
 */
internal class DidLookup(private val origin: String, private val did: String) {

    suspend fun lookup(): List<FoundIdentity> {
        // A resolver that has never heard of the did answers 404, which means no identities.
        val url = "${origin.trimEnd('/')}/.well-known/webfinger?resource=${URLEncoder.encode(did, "UTF-8")}"
        val jrd = try {
            // Like server discovery, this lookup is made without a token.
            JSONObject(DalvotixClient.getBody(url, "application/jrd+json, application/json"))
        } catch (e: C2SException) {
            if (e.status == 404) return emptyList()
            // Statuses other than 404, and all other failures, reach the caller.
            throw e
        }
        return DalvotixClient.selfLinksOf(jrd).take(5).mapNotNull { href ->
            runCatching {
                val record = JSONObject(DalvotixClient.getBody(href, "application/activity+json"))
                // Each record is turned into an identity along with the link it came from and the
                // did.
                DalvotixClient.foundIdentityOf(record, href, did)
            }.getOrNull()
        }
    }
}
