package com.dalvotix.shaer.media

/**
 * Client-side upload limits, checked before bytes go out.
 */
object MediaLimits {
    const val PICTURE = 16L * 1024 * 1024      // 16 MB
    const val AUDIO = 64L * 1024 * 1024        // 64 MB
    const val VIDEO = 600L * 1024 * 1024       // 600 MB

    /**
     * Any type that is not audio or video gets the picture limit, including types that are not
     * media.
     */
    fun maxBytes(mime: String): Long = when {
        mime.startsWith("video/") -> VIDEO
        mime.startsWith("audio/") -> AUDIO
        else -> PICTURE // images + everything else share the 16 MB ceiling
    }

    /**
     * Integer division rounds down to whole MB.
     */
    fun tooBig(mime: String): String =
        "That file is too big (over ${maxBytes(mime) / (1024 * 1024)} MB)."

    /** Prefers the server's own limit; the constants above are only the
     *  fallback when it is unknown (0 or less). */
    fun tooBigServer(limitBytes: Long, mime: String): String =
        if (limitBytes > 0) "That file is too big (the server takes up to ${limitBytes / (1024 * 1024)} MB)."
        else tooBig(mime)

    /**
     * The prefix match is case-sensitive, so "IMAGE/PNG" does not count as media.
     */
    fun isMedia(mime: String): Boolean =
        mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/")
}
