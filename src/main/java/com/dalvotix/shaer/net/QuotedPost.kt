package com.dalvotix.shaer.net

/**
 * A resolved quoted/embedded post, surfaced to the UI so it can be shown inline (and played).
 */
data class QuotedPost(
    val url: String,
    val playerUrl: String? = null,
    val playable: Boolean = false,
    val authorName: String? = null,
    val authorHandle: String? = null,
    val authorIcon: String? = null,
    val content: String = "",
    val published: String? = null,
    val images: List<Attachment> = emptyList(),
    val emojis: Map<String, String> = emptyMap(),
)
