/*
 * A layout callback that records a note card's bounds in root coordinates, keyed by the note's id
 * in a shared snapshot map.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import com.dalvotix.shaer.net.C2SNote

internal class RecordCardBounds(
    private val cardBounds: SnapshotStateMap<String, Rect>,
    private val note: C2SNote
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coords: LayoutCoordinates): Unit {
        // A repeated id overwrites the earlier entry.
        cardBounds[note.id] = coords.boundsInRoot()
    }
}
