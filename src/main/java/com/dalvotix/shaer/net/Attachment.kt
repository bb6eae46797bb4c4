/*
 * Describes one media link and classifies it by the prefix of its optional media type.
 */
package com.dalvotix.shaer.net

data class Attachment(
    val url: String,
    val mediaType: String? = null,
    val name: String? = null,
    val poster: String? = null,
) {
    /**
     * A null mediaType makes this false, as do isVideo and isAudio.
     */
    val isImage: Boolean get() = mediaType?.startsWith("image/") == true
    val isVideo: Boolean get() = mediaType?.startsWith("video/") == true
    val isAudio: Boolean get() = mediaType?.startsWith("audio/") == true
}
