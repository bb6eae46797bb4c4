/*
 * Carries one note as an immutable value whose fields are mostly defaulted. The audio, image and
 * video views below are derived by filtering the single attachments list, so only that list needs
 * setting.
 */
package com.dalvotix.shaer.net

/**
 * A client-to-server note. Everything after [url] and [published] has a
 * default, so callers only pass what they have.
 */
data class C2SNote(val id: String,
                   val content: String,
                   val url: String?,
                   val published: String?,
                   val author: String? = null,
                   val booster: String? = null,
                   val summary: String? = null,
                   val sensitive: Boolean = false,
                   val recipients: List<String> = emptyList(),
                   val mentions: List<String> = emptyList(),
                   val customEmojis: Map<String, String> = emptyMap(),
                   val objectLinks: List<ObjectLink> = emptyList(),
                   val inReplyTo: String? = null,
                   val context: String? = null,
                   val attachments: List<Attachment> = emptyList(),
                   val helpRequest: Boolean = false,
                   val wave: Boolean = false,
                   val quote: QuotedPost? = null,
                   val authorInfo: Author? = null,
                   val boosterInfo: Author? = null,
                   val liked: Boolean = false,
                   val boosted: Boolean = false,
                   val unread: Int = 0,
                   val unreadWave: Boolean = false,
                   val conversationKey: String? = null,
                   val participants: List<String> = emptyList()) {
    /**
     * Each view is filtered anew on every read and keeps attachment order. Because these views are
     * declared in the body, they take no part in equals, hashCode, copy or toString.
     */
    val audioTracks: List<Attachment> get() = attachments.filter { it.isAudio }
    /**
     * An attachment shows up in more than one view only if more than one of its flags is set.
     */
    val images: List<Attachment> get() = attachments.filter { it.isImage }
    /**
     * An empty attachments list gives an empty list here and in both views above.
     */
    val videos: List<Attachment> get() = attachments.filter { it.isVideo }
}
