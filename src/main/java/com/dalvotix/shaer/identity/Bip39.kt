package com.dalvotix.shaer.identity

/** De standaard BIP-39-woordenlijst (Engels, 2048 woorden), uit `bip39-english.txt` naast deze klasse. */
object Bip39 {
    val english: List<String> by lazy {
        val stream = requireNotNull(Bip39::class.java.getResourceAsStream("bip39-english.txt")) { "bip39-english.txt ontbreekt" }
        stream.bufferedReader(Charsets.UTF_8).use { r -> r.readLines().map { it.trim() }.filter { it.isNotEmpty() } }
            .also { check(it.size == 2048) { "een BIP-39-lijst heeft 2048 woorden" } }
    }
}
