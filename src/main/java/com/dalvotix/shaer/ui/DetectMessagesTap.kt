/*
 * Listens for taps in a pointer-input scope; each tap sets the shared messages-mode flag to true,
 * never false.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectMessagesTap(messagesMode: MutableState<Boolean>): Unit {
    detectTapGestures(onTap = setMessagesModeOnTap(messagesMode))
}
