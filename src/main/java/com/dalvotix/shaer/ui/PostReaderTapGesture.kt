package com.dalvotix.shaer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap handling that opens the help view by setting [showHelp] to true.
 */
suspend fun PointerInputScope.helpTapPointerBlock(showHelp: MutableState<Boolean>) {
    // Only single taps open help. Repeated taps just set true again; something else must reset
    // showHelp.
    detectTapGestures(
        onTap = { showHelp.value = true },
    )
}
