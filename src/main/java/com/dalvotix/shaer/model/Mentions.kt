package com.dalvotix.shaer.model

/**
 * Mention helper. A mention is `@actor@host`, at the start of the text or after
 * whitespace, `>` or an opening bracket (`(`, `[`, `{`).
 */
object Mentions {

    /** Actor and host tokens: Unicode letters, marks, digits, `_` (actor only), `.` and `-`. */
    private val RE = Regex("""(^|[\s>(\[{])@([\p{L}\p{M}\p{N}_.-]+@[\p{L}\p{M}\p{N}.-]+)""")

    /** Extract the distinct mention handles in [text], in first-appearance order, lowercased, each with a leading `@`. */
    fun handlesIn(text: String): List<String> =
        RE.findAll(text).map { m ->
            // Drop trailing dots so a sentence-ending "." doesn't stick to the handle.
            val h = m.groupValues[2].lowercase().trimEnd('.')
            "@$h"
        }.distinct().toList()

    /** Mention handles in [text] that are not in [followerHandles]. */
    fun notFollowing(text: String, followerHandles: Set<String>?): List<String> {
        if (followerHandles == null) return emptyList() // no follower set: flag nothing
        return handlesIn(text).filter { it !in followerHandles }
    }
}
