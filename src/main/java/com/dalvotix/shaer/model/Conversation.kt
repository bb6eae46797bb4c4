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
