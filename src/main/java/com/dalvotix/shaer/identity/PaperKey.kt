package com.dalvotix.shaer.identity

import java.security.MessageDigest
import java.security.SecureRandom

/** Het papiersleutel-formaat: 24 BIP-39-woorden ↔ het 32-byte zaad.
 *
 *  256 bits + controlebyte = 264 bits = 24 × 11: elk woord is een 11-bit-getal.
 *  De laatste 8 bits zijn de **eerste byte van de SHA-256** van het zaad; zo
 *  vallen verkeerd getypte woorden op.
 *
 *  De woorden komen uit de BIP-39-lijst in [Bip39]. */
object PaperKey {

    /** Een woord naar zijn nummer in de lijst. */
    private val index: Map<String, Int> by lazy { Bip39.english.withIndex().associate { (i, w) -> w to i } }

    /** Een nieuw, willekeurig 32-byte zaad (CSPRNG). */
    fun generateSeed(): ByteArray = ByteArray(32).also { SecureRandom().nextBytes(it) }

    /** De 24 woorden voor een zaad. Controle = eerste byte van sha256(zaad). */
    fun words(seed: ByteArray): List<String> {
        require(seed.size == 32) { "een zaad is 32 bytes" }
        // 256 seed bits plus 8 checksum bits give 264 characters, read below as 24 chunks of 11.
        val bits = bitString(seed) + bitString(byteArrayOf(sha256(seed)[0]))
        // 24 woorden → index J pakt de bits 11J … 11J+10 (BIP-39-uitleg)
        return (0 until bits.length step 11).map { j ->
            Bip39.english[bits.substring(j, j + 11).toInt(2)]
        }
    }

    /** Afkap-typen: een exact woord, of anders het enige woord dat met wat je
     *  tikte begint. `null` bij minder dan 4 tekens of een niet-uniek prefix. */
    fun resolve(typed: String): String? {
        val w = typed.lowercase()
        // An exact match wins first, so a full word that also starts a longer word still resolves
        // to itself.
        index[w]?.let { return Bip39.english[it] }          // exact
        // BIP-39 words are unique in their first four letters, so a prefix of four or more letters
        // matches at most one word; shorter ones are refused.
        if (w.length < 4) return null
        return Bip39.english.filter { it.startsWith(w) }.singleOrNull()  // alleen bij één kandidaat
    }

    /** Normaliseer invoer (papiersleutel *of* hex) tot het zaad — of een reden
     *  waarom het niet kan. */
    @Throws(
        Failure.BadChecksum::class, Failure.BadHexLength::class, Failure.Empty::class,
        Failure.HexPublicHalfMismatch::class, Failure.NotHex::class, Failure.UnknownWord::class,
        Failure.WrongWordCount::class
    )
    fun seed(input: String): ByteArray {
        val trimmed = input.trim()
        if (trimmed.isEmpty()) throw Failure.Empty
        // 64- of 128-teken hex = zaad resp. zaad+publieke helft.
        val compact = trimmed.lowercase().filterNot { it in " \t\n\r-:_,." }
        // Any run of 32 or more hex characters takes the hex path, so a 40-character hex string
        // fails with BadHexLength rather than as words.
        if (compact.length >= 32 && compact.all { it in '0'..'9' || it in 'a'..'f' }) {
            return seedFromHex(compact)
        }
        return seedFromWords(tokens(trimmed))
    }

    /** Woorden uit vrije invoer; nummering (1. / 2) …) en interpunctie vallen weg. */
    fun tokens(input: String): List<String> =
        input.lowercase()
            .split(Regex("[\\s,;.]+"))
            .filter { it.isNotEmpty() }
            .map { it.trim { c -> c.isDigit() || c == ')' || c == '.' || c == ':' } }
            .filter { it.isNotEmpty() }

    /** De woorden terug naar het 32-byte zaad. Gooit [Failure] als het niet klopt:
     *  verkeerd aantal, een onbekend woord, of een controle die niet uitkomt —
     *  juist die controle vangt versprekingen af. Afkap-vormen werken mee
     *  ([resolve]). */
    @Throws(Failure.BadChecksum::class, Failure.UnknownWord::class, Failure.WrongWordCount::class)
    fun seedFromWords(typed: List<String>): ByteArray {
        if (typed.size != 24) throw Failure.WrongWordCount(typed.size)
        val bits = StringBuilder()
        typed.forEachIndexed { i, t ->
            val word = resolve(t) ?: throw Failure.UnknownWord(i + 1, t)
            val idx = index[word] ?: throw Failure.UnknownWord(i + 1, t)
            // Indices run 0 to 2047, so padding to 11 bits keeps every word at a fixed width.
            bits.append(idx.toString(2).padStart(11, '0'))
        }
        // 24 words × 11 bits = 264 bits = 33 bytes: bytes 0–31 are the seed and byte 32 the
        // checksum.
        val bytes = ByteArray(33) { b -> bits.substring(8 * b, 8 * b + 8).toInt(2).toByte() }
        val seed = bytes.copyOfRange(0, 32)
        // A single mistyped word almost always changes either the seed or the checksum byte, so
        // the two stop matching.
        if (sha256(seed)[0] != bytes[32]) throw Failure.BadChecksum
        return seed
    }

    /** Hex → zaad: 64 tekens = zaad, 128 = zaad + publieke helft (dan wordt een
     *  beschadigd of verkeerd geplakt exemplaar opgespoord). */
    @Throws(Failure.BadHexLength::class, Failure.HexPublicHalfMismatch::class, Failure.NotHex::class)
    fun seedFromHex(hex: String): ByteArray {
        if (hex.length != 64 && hex.length != 128) throw Failure.BadHexLength(hex.length)
        val bytes = ByteArray(hex.length / 2) { i ->
            hex.substring(2 * i, 2 * i + 2).toIntOrNull(16)?.toByte() ?: throw Failure.NotHex
        }
        val seed = bytes.copyOfRange(0, 32)
        // For 128 characters the last 32 bytes must equal the Ed25519 public key derived from the
        // first 32.
        if (bytes.size == 64 && !Ed25519.publicKey(seed).contentEquals(bytes.copyOfRange(32, 64)))
            throw Failure.HexPublicHalfMismatch
        return seed
    }

    internal fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun bitString(data: ByteArray): String =
        data.joinToString("") { (it.toInt() and 0xFF).toString(2).padStart(8, '0') }

    sealed class Failure(message: String) : Exception(message) {
        data object Empty : Failure("Type your key.")
        data class WrongWordCount(val count: Int) : Failure("A paper key has 24 words; this has $count.")
        data class UnknownWord(val position: Int, val word: String) : Failure("Word $position (\"$word\") is not on the list.")
        data object BadChecksum : Failure("These words don't add up — one of them is probably mistyped.")
        data class BadHexLength(val length: Int) : Failure("A hexadecimal key is 64 or 128 characters; this has $length.")
        data object NotHex : Failure("That's neither 24 words nor a hexadecimal key.")
        data object HexPublicHalfMismatch : Failure("The second half doesn't match the first — the key is mistyped somewhere.")
    }
}
