/*
 * Copies the layout coordinates it receives into shared state, as a rectangle in root space.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

internal class BuoyBoundsUpdater(
    private val buoyBounds: MutableState<Rect?>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Each call replaces the previous rectangle; nothing here resets it to null.
        buoyBounds.value = coordinates.boundsInRoot()
    }
}
