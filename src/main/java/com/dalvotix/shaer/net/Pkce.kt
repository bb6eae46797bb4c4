package com.dalvotix.shaer.net

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

/**
 * PKCE (RFC 7636): the token exchange is protected by a proof key. The verifier stays with the
 * app; the challenge is sent to the authorize endpoint.
 */
object Pkce {
    private val enc = Base64.getUrlEncoder().withoutPadding()

    data class Pair(val verifier: String, val challenge: String)

    /** A fresh random verifier + its S256 challenge. */
    @Throws(NoSuchAlgorithmException::class)
    fun generate(): Pair {
        // 32 random bytes encode to 43 base64url characters without padding, the minimum verifier
        // length PKCE allows.
        val bytes = ByteArray(32)
        SecureRandom().nextBytes(bytes)
        val verifier = enc.encodeToString(bytes)
        return Pair(verifier, challengeFor(verifier))
    }

    /** S256 challenge = base64url(SHA-256(verifier)). */
    @Throws(NoSuchAlgorithmException::class)
    fun challengeFor(verifier: String): String {
        // The verifier holds only base64url characters, so ASCII encoding is lossless.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return enc.encodeToString(digest)
    }
}
