package com.dalvotix.shaer

import android.net.Uri

/**
 * What another app shared into Shaer (a SEND intent to MainActivity): its text and its media.
 * Held in `pendingShare` until the compose sheet opens with it.
 */
data class SharedIn(val text: String, val media: List<Uri>)
