/*
 * Action that calls setHelpCapture with null on the held helpCapture state each time it runs.
 */
package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ResetHelpCaptureAction(
    private val helpCapture: MutableState<Triple<Bitmap, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setHelpCapture(helpCapture, null)
    }
}
