/*
 * Turns the buoy's dragged offset in pixels into an IntOffset, matching the shape of a
 * density-taking offset lambda.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

internal class PostReaderBuoyOffset(private val buoyDragState: MutableState<Offset>) : (Density) -> IntOffset {
    /**
     * Density is ignored, and toInt truncates toward zero, so x = -3.7 becomes -3 and 5.9 becomes
     * 5.
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(buoyDragState.value.x.toInt(), buoyDragState.value.y.toInt())
}
