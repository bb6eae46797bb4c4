/*
 * Action that flips menuOpen: it reads isMenuOpen and writes the negation back.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState

internal class ToggleMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setMenuOpen(menuOpen, !isMenuOpen(menuOpen))
    }
}
