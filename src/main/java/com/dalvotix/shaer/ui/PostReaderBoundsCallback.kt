package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

/**
 * Positioning callback that stores the buoy's `boundsInRoot()` in a
 * [MutableState] so the drag-release hit-test can use its center.
 */
internal class PostReaderBoundsCallback(
    private val buoyBounds: MutableState<Rect?>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates) {
        // Runs on every positioning pass, so the bounds follow layout moves. They are root
        // coordinates, so note bounds must use root coordinates too.
        buoyBounds.value = coords.boundsInRoot()
    }
}
