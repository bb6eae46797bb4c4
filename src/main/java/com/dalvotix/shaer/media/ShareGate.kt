package com.dalvotix.shaer.media

import com.dalvotix.shaer.net.Caps

/**
 * Decides which kinds of file may be sent under the current [Caps], and
 * words the line explaining what was left out of a message.
 */
object ShareGate {
  /** The kinds of file a person can send. */
  const val IMAGES = "images"
  const val MUSIC = "music"
  const val VIDEO = "video"

  /** The kind of file this MIME type is. "" for anything else. */
  fun kindOf(mime: String): String = when {
    // Prefix match, so every subtype such as image/heic counts; the match is case-sensitive, so
    // "IMAGE/PNG" gives "".
    mime.startsWith("image/") -> IMAGES
    mime.startsWith("audio/") -> MUSIC
    mime.startsWith("video/") -> VIDEO
    else -> ""
  }

  /** Whether [mime] is currently permitted under [caps]. Anything that is
   *  not one of the known kinds is not permitted. */
  fun allowed(mime: String, caps: Caps): Boolean = when (kindOf(mime)) {
    IMAGES -> caps.images
    MUSIC -> caps.music
    VIDEO -> caps.video
    else -> false
  }

  /**
   * The kinds present in [mimes] that are currently switched off, for a
   * single caption line. Empty when everything still offers.
   */
  fun refusedKinds(mimes: List<String>, caps: Caps): List<String> =
    listOf(IMAGES, MUSIC, VIDEO).filter { kind ->
      mimes.any { kindOf(it) == kind }
    }.filter { kind ->
      !allowed(mimes.first { kindOf(it) == kind }, caps)
    }

  /**
   * The caption line shown in place of files that were left out, e.g.
   * "Your guardians have photos and audio turned off for now, so that was
   * left out. You can ask about it in Shaer." or null when nothing was
   * left out.
   */
  fun explain(kinds: List<String>): String? {
    if (kinds.isEmpty()) return null
    val words = kinds.map {
      when (it) {
        // refusedKinds always lists kinds in images, music, video order, so the sentence keeps
        // that order.
        IMAGES -> "photos"
        MUSIC -> "audio"
        VIDEO -> "video"
        else -> it
      }
    }
    // Three kinds read "photos, audio and video", two read "photos and audio"; there is no comma
    // before "and".
    val list = when (words.size) {
      1 -> words[0]
      2 -> "${words[0]} and ${words[1]}"
      else -> words.dropLast(1).joinToString(", ") + " and ${words.last()}"
    }
    return "Your guardians have $list turned off for now, so that was left " +
      "out. You can ask about it in Shaer."
  }
}
