/*
 * Draws a text button labelled by helpCloseLabel; its click passes false to setShowHelp.
 */
package com.dalvotix.shaer.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class HelpCloseButton(val showHelp: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = { setShowHelp(showHelp, false) }, content = helpCloseLabel())
    }
}
