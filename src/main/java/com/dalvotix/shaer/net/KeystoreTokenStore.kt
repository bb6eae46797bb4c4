package com.dalvotix.shaer.net

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Shaer's OAuth token store:
 *   - the access token is encrypted with a Keystore-held AES key before it
 *     touches disk, so it's never stored plaintext;
 *   - the pending authorization state is persisted here as well.
 */
class KeystoreTokenStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Persist this actor's access token, encrypted. Tokens are scoped per
     *  `actorId`, so each can be removed separately. */
    fun saveToken(actorId: String, token: String) =
        prefs.edit().putString(tokenKey(actorId), encrypt(token.toByteArray(Charsets.UTF_8))).apply()

    /** Read this actor's persisted access token, or null if absent or unreadable. */
    fun loadToken(actorId: String): String? {
        val blob = prefs.getString(tokenKey(actorId), null) ?: return null
        // A Base64 error, a blob shorter than the IV, a different key or a failed tag check all
        // yield null instead of throwing.
        return runCatching { String(decrypt(blob), Charsets.UTF_8) }.getOrNull()
    }

    /** Drop this actor's persisted access token. */
    fun deleteToken(actorId: String) = prefs.edit().remove(tokenKey(actorId)).apply()

    /** Persist the pending authorization state. */
    fun savePending(p: PendingAuth) = prefs.edit().putString(PENDING, p.toJson()).apply()
    fun loadPending(): PendingAuth? = prefs.getString(PENDING, null)?.let { PendingAuth.fromJson(it) }
    fun clearPending() = prefs.edit().remove(PENDING).apply()

    // ---- Keystore-backed AES/GCM ----

    private fun secretKey(): SecretKey {
        // The AndroidKeyStore has to be loaded, with a null parameter, before any entry can be
        // read.
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (ks.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        // A key is generated only when the alias has none, so every actor's token shares this one
        // key.
        val kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        kg.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return kg.generateKey()
    }

    private fun encrypt(bytes: ByteArray): String {
        val c = Cipher.getInstance(TRANSFORM).apply {
            init(Cipher.ENCRYPT_MODE, secretKey())
        }
        // The IV is taken from the cipher after init because none is supplied. Without it stored
        // in the blob, decryption is impossible.
        val iv = c.iv
        val ct = c.doFinal(bytes)
        // For a 40-byte token the blob is 12 IV bytes, 40 ciphertext bytes and a 16-byte tag, 68
        // bytes in all, which encodes to 92 Base64 characters.
        return Base64.getEncoder().encodeToString(iv + ct) // iv prefix || ciphertext+tag
    }

    private fun decrypt(blob: String): ByteArray {
        val all = Base64.getDecoder().decode(blob)
        // GCM_IV_LEN must match the IV length written by encrypt.
        val iv = all.copyOfRange(0, GCM_IV_LEN)
        val ct = all.copyOfRange(GCM_IV_LEN, all.size)
        val c = Cipher.getInstance(TRANSFORM).apply {
            // The 128 is the GCM tag length in bits, the 16 trailing bytes.
            init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
        }
        return c.doFinal(ct)
    }

    private fun tokenKey(actorId: String) = "tok:$actorId"

    companion object {
        private const val PREFS = "shaer_oauth"
        private const val PENDING = "pending_auth"

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "shaer_token_key"
        private const val TRANSFORM = "AES/GCM/NoPadding"
        private const val GCM_IV_LEN = 12
    }
}
