package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote

private class ToggleBoostAction(
    private val note: C2SNote,
    private val boostedIds: SnapshotStateMap<String, Boolean>,
    private val dalvotix: DalvotixViewModel
) : () -> Unit {
    /**
     * Binds one note, so toggling its boost needs no argument when invoked.
     */
    override fun invoke(): Unit = toggleBoost(boostedIds, dalvotix, note)
}
