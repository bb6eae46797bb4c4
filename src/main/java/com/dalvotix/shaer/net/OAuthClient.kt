package com.dalvotix.shaer.net

import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the C2S OAuth2 authorization-code flow with PKCE: Dynamic Client
 * Registration, the authorize URL, then the token exchange for a bearer
 * token.
 */
class OAuthClient {

    companion object {
        const val CALLBACK_SCHEME = "com.dalvotix.shaer"
        const val CLIENT_NAME = "Shaer"
        /**
         * The same value is sent at registration, authorize and exchange, so all three stay
         * identical.
         */
        const val REDIRECT_URI = "$CALLBACK_SCHEME:/oauth"
        const val SCOPE = "c2s"

        /**
         * Whether an `error` reason means the client registration itself is
         * no longer accepted, rather than just the bearer token.
         */
        fun clientGone(reason: String?): Boolean =
            reason == "invalid_client" || reason == "unauthorized_client"
    }

    /** Self-registers (DCR); returns the new `client_id`. */
    suspend fun register(registrationEndpoint: String): String =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("client_name", CLIENT_NAME)
                .put("redirect_uris", JSONArray().put(REDIRECT_URI))
            val (code, resp) = post(registrationEndpoint, "application/json", body.toString())
            if (code !in 200..299) throw oauthError(resp, code)
            // optString yields "" when client_id is absent, which ifEmpty turns into an error.
            JSONObject(resp).optString("client_id")
                .ifEmpty { throw C2SException("registration returned no client_id") }
        }

    /**
     * The remembered client id for [registrationEndpoint], registering one
     * if there isn't, paired with whether it was already registered.
     */
    suspend fun clientFor(
        registrationEndpoint: String,
        registrations: ClientRegistrations,
    ): Pair<String, Boolean> {
        registrations.clientId(registrationEndpoint)?.let { return it to true }
        val fresh = register(registrationEndpoint)
        // Stored before returning, so the next call takes the early return and reports true.
        registrations.remember(fresh, registrationEndpoint)
        return fresh to false
    }

    /** The URL to open for the authorize step. */
    fun authorizeUrl(
        authorizationEndpoint: String,
        clientId: String,
        challenge: String,
        state: String,
    ): Uri = Uri.parse(authorizationEndpoint).buildUpon()
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("client_id", clientId)
        .appendQueryParameter("redirect_uri", REDIRECT_URI)
        .appendQueryParameter("scope", SCOPE)
        .appendQueryParameter("code_challenge", challenge)
        .appendQueryParameter("code_challenge_method", "S256")
        .appendQueryParameter("state", state)
        .build()

    /** Exchanges the callback's [code] for an access token. */
    suspend fun exchange(
        tokenEndpoint: String,
        code: String,
        clientId: String,
        verifier: String,
    ): String = withContext(Dispatchers.IO) {
        // URLEncoder applies form encoding (spaces become "+"), matching the declared content
        // type.
        val form = mapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "client_id" to clientId,
            "redirect_uri" to REDIRECT_URI,
            "code_verifier" to verifier,
        ).entries.joinToString("&") { (k, v) ->
            "${URLEncoder.encode(k, "UTF-8")}=${URLEncoder.encode(v, "UTF-8")}"
        }
        val (status, resp) = post(
            tokenEndpoint, "application/x-www-form-urlencoded", form,
        )
        if (status !in 200..299) throw oauthError(resp, status)
        JSONObject(resp).optString("access_token").ifEmpty {
            throw C2SException("no access_token")
        }
    }

    /** Status and raw body of a POST; errors are the caller's to read. */
    private fun post(url: String, contentType: String, body: String): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8_000
        c.readTimeout = 8_000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", contentType)
        try {
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            // Non-2xx bodies come from errorStream, which can be null, so the body falls back to
            // "" and oauthError still gets a string to parse.
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            return code to (stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            // Runs even when the write or the read throws.
            c.disconnect()
        }
    }

    private fun oauthError(body: String, code: Int): C2SException {
        // The error body may be empty or not JSON, so parsing is wrapped. A 400 with
        // {"error":"invalid_grant"} gives "Sign-in refused: invalid_grant"; an HTML 502 gives
        // "Sign-in refused: HTTP 502" with a null reason.
        val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
        return C2SException(
            "Sign-in refused: ${err?.ifEmpty { null } ?: "HTTP $code"}",
            status = code, reason = err?.ifEmpty { null },
        )
    }
}
