/*
 * Layout callback that records a reply note's bounds in root coordinates into a shared map keyed
 * by note id.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import com.dalvotix.shaer.net.C2SNote

internal class PostReaderReplyBounds(
    private val noteBounds: SnapshotStateMap<String, Rect>,
    private val note: C2SNote,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(c: LayoutCoordinates) {
        // Each layout pass overwrites the earlier rect, so the map holds only the latest bounds
        // for each id.
        noteBounds[note.id] = c.boundsInRoot()
    }
}
