/*
 * Sends taps on the buoy to ShowHelpOnTap, which sets the shared showHelp flag.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class BuoyTapPointerInput(
    private val showHelp: MutableState<Boolean>,
) : suspend (PointerInputScope) -> Unit {
    /**
     * Suspends while the pointer input is active and handles taps one after another.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onTap = ShowHelpOnTap(showHelp),
        )
    }
}
