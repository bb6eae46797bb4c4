/*
 * A callback that opens the card menu for its note by storing the note in shared state.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import com.dalvotix.shaer.net.C2SNote

internal class OpenCardMenu(
    private val note: C2SNote,
    private val cardMenu: MutableState<C2SNote?>
) : () -> Unit {
    override fun invoke(): Unit {
        cardMenu.value = note
    }
}
