/*
 * After six seconds, marks a new note's arrival as seen; other notes return at once.
 */
package com.dalvotix.shaer.ui

import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote
import kotlinx.coroutines.delay

internal suspend fun markArrivalAfterDelay(
    isNew: Boolean,
    dalvotix: DalvotixViewModel,
    note: C2SNote
): Unit {
    if (isNew) {
        // Cancelling the caller during this wait skips the mark.
        delay(6000L)
        dalvotix.markArrivalSeen(note.id)
    }
}
