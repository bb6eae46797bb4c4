/*
 * Sets motionPaused true while the grid scrolls; when not scrolling, clears it only if new note
 * IDs exist.
 */
package com.dalvotix.shaer.ui

internal class MotionPauseEffect(val gridState: androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState, val dalvotix: com.dalvotix.shaer.DalvotixViewModel, val motionPaused: androidx.compose.runtime.MutableState<Boolean>) {
    suspend fun run() {
        if (gridState.isScrollInProgress) {
            setMotionPaused(motionPaused, true)
        } else {
            // With no new notes, motionPaused keeps whatever value it had.
            if (dalvotix.newNoteIds.isNotEmpty()) setMotionPaused(motionPaused, false)
        }
    }
}
