package com.dalvotix.shaer.net

data class Attachment(
    val url: String,
    val mediaType: String? = null,
    val name: String? = null,
    val poster: String? = null,
) {
    /**
     * A null mediaType makes all three checks false; matching is case-sensitive, so "Image/png"
     * fails.
     */
    fun isImage(): Boolean = mediaType?.startsWith("image/") == true
    fun isVideo(): Boolean = mediaType?.startsWith("video/") == true
    fun isAudio(): Boolean = mediaType?.startsWith("audio/") == true
}
