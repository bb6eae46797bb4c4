package com.dalvotix.shaer.model

/**
 * A key naming a conversation by its counterparts: the personal participants,
 * sorted and joined by spaces. A direct message's key is just the other party.
 */
object ConversationKey {
    fun key(others: List<String>): String =
        others.filter { isPersonal(it) }.toSortedSet().joinToString(" ")

    /** The personal participants encoded in a key - one for a direct chat, several for a group. */
    fun participants(key: String): List<String> = key.split(' ').filter { isPersonal(it) }

    /** Who to send a reply to: the participants, or the single counterpart. */
    fun recipients(key: String): List<String> {
        val participants = participants(key)
        return if (participants.isEmpty()) listOf(key) else participants
    }

    /**
     * True for a personal actor URI: an http(s) address that is not a
     * collection URI (.../followers).
     */
    fun isPersonal(uri: String): Boolean =
        (uri.startsWith("http://", true) || uri.startsWith("https://", true)) &&
            uri != "" && !uri.trimEnd('/').endsWith("/followers")
}
