package com.dalvotix.shaer.model

import com.dalvotix.shaer.net.C2SNote

/**
 * One conversation: the messages exchanged with one counterpart key. A
 * conversation is 1-on-1 or a group, depending on how many participants the
 * [counterpart] key holds. [latest] is the last of [notes].
 */
data class Conversation(
    val counterpart: String,
    val notes: List<C2SNote>,
) {
    val latest: C2SNote? get() = notes.lastOrNull()

    /** Participants derived from the [counterpart] key. */
    val participants: List<String> get() = ConversationKey.participants(counterpart)

    /** A group = more than one participant. */
    val isGroup: Boolean get() = participants.size > 1
}

private const val AS_PUBLIC = ""

/** A readable name for a conversation key: a direct handle, or a group's members. */
fun conversationName(key: String, personName: (String) -> String): String {
    val parts = ConversationKey.participants(key)
    return if (parts.size > 1) parts.joinToString(", ", transform = personName) else personName(key)
}

/**
 * Who sent this note, shown above it in a group so its members can be told
 * apart. Null in a direct chat and on the user's own notes.
 */
fun speakerLabel(
    key: String,
    note: C2SNote,
    mine: Boolean,
    personName: (String) -> String,
): String? = if (!mine && ConversationKey.participants(key).size > 1) {
    note.author?.let(personName)
} else null

/**
 * True when a conversation belongs to the orbit: one of its participants, or the
 * conversation itself, is in the orbit.
 */
fun touchesOrbit(key: String, orbit: Set<String>): Boolean =
    ConversationKey.participants(key).any { it in orbit } || key in orbit

/** The actor URIs among [uris], without blanks, the public address or followers collections. */
private fun personal(uris: List<String>): List<String> = uris.filter {
    it.isNotBlank() && it != AS_PUBLIC && !it.endsWith("/followers")
}

/**
 * Your conversations from the feed. A direct message appears under its other
 * party; a group message under each of its counterparts. Newest conversation first.
 */
fun conversationsFrom(feed: List<C2SNote>, myActorId: String): List<Conversation> {
    if (myActorId.isBlank()) return emptyList() // no identity yet
    val bucket = linkedMapOf<String, MutableList<C2SNote>>()
    feed.forEach { note ->
        // A note carrying a conversation key joins that conversation directly;
        // otherwise it is filed under each counterpart.
        val key = note.conversationKey
        if (!key.isNullOrEmpty()) {
            bucket.getOrPut(key) { mutableListOf() }.add(note)
            return@forEach
        }
        val others = personal(note.mentions + note.recipients).distinct()
        val counterparts = when {
            note.author == myActorId -> others.filter { it != myActorId }
            myActorId in others -> listOfNotNull(note.author)
            else -> emptyList()
        }.distinct()
        counterparts.forEach { bucket.getOrPut(it) { mutableListOf() }.add(note) }
    }
    return bucket.map { (other, notes) ->
            Conversation(other, notes.distinctBy { it.id }.sortedBy { it.published.orEmpty() })
        }
        .sortedByDescending { it.latest?.published.orEmpty() }
}

/**
 * The chain of messages ending at [start], oldest first. Stops when a parent
 * can't be fetched; the visited set and the depth cap stop at cycles and bound
 * the number of fetches.
 */
suspend fun replyChain(
    start: C2SNote,
    limit: Int = 20,
    fetch: suspend (String) -> C2SNote?,
): List<C2SNote> {
    val chain = ArrayDeque<C2SNote>().apply { addFirst(start) }
    val visited = mutableSetOf(start.id)
    var parentId = start.inReplyTo
    while (parentId != null && parentId !in visited && chain.size < limit) {
        val parent = fetch(parentId) ?: break
        chain.addFirst(parent)
        visited.add(parent.id)
        parentId = parent.inReplyTo
    }
    return chain.toList()
}
