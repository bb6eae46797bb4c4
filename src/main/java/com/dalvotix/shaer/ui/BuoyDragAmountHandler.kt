/*
 * Adds each drag movement's delta to a shared offset, one call per pointer move.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class BuoyDragAmountHandler(
    private val buoyDrag: MutableState<Offset>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, amount: Offset) {
        // Consuming the change stops other gesture handlers from acting on the same movement.
        change.consume()
        // Deltas add up until something resets them: (3,0) then (2,-1) gives (5,-1).
        buoyDrag.value = buoyDrag.value + amount
    }
}
