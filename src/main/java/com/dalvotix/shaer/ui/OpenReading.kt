/*
 * A callback that opens a note for reading by storing it in shared state, then marks its arrival
 * as seen.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote

internal class OpenReading(
    private val note: C2SNote,
    private val dalvotix: DalvotixViewModel,
    private val reading: MutableState<C2SNote?>
) : () -> Unit {
    override fun invoke(): Unit {
        reading.value = note
        dalvotix.markArrivalSeen(note.id)
    }
}
