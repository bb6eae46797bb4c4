/*
 * Offset callback that ignores the offset and calls setMenuOpen on menuOpen with false.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class CloseMenuOnOffset(
    private val menuOpen: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(value: Offset) {
        setMenuOpen(menuOpen, false)
    }
}
