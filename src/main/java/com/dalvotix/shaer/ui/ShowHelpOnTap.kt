/*
 * Sets the help flag on every tap, whatever the tap's position.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ShowHelpOnTap(
    private val showHelp: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        // Nothing here sets the flag back to false.
        showHelp.value = true
    }
}
