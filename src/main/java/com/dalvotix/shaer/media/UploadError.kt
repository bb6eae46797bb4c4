package com.dalvotix.shaer.media

import com.dalvotix.shaer.net.C2SException

/**
 * What the server actually said, put into the banner the person reads.
 *
 * A 413 gets the plain size sentence from [MediaLimits]; everything else
 * shows the server's own words.
 */
object UploadError {

  /** Shown when the server does not take attachments. */
  const val GEEN_ROUTE = "This server does not take attachments."

  /**
   * @param mime what we were trying to upload, for the sentence size.
   */
  fun banner(e: Exception, mime: String): String {
    val c = e as? C2SException
      ?: return "Could not attach that file: ${e.message ?: "unknown error"}"
    return when {
      // Checked first, so a signed-out session reads as a sign-in prompt even when the status is
      // 413.
      c.expired -> "You are signed out. Open Account to sign in again."
      c.status == 413 -> MediaLimits.tooBigServer(c.limitBytes, mime)
      // A blank reason falls through to the exception's message.
      !c.reason.isNullOrBlank() -> "Could not attach that file: ${c.reason}."
      else -> "Could not attach that file: ${c.message}"
    }
  }
}
