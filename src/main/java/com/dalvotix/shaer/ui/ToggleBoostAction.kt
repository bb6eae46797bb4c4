package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote

internal class ToggleBoostAction(
    private val note: C2SNote,
    private val boostedIds: SnapshotStateMap<String, Boolean>,
    private val dalvotix: DalvotixViewModel
) : () -> Unit {
    /**
     * Binds one note, so toggling its boost needs no argument when invoked.
     */
    override fun invoke(): Unit = toggleBoost(boostedIds, dalvotix, note)
}

/**
 * Flips the note's shown boost at once, starting from the server's flag when the map has no
 * entry, then boosts or unboosts; a refusal puts the earlier value back.
 */
internal fun toggleBoost(
    boostedIds: SnapshotStateMap<String, Boolean>,
    dalvotix: DalvotixViewModel,
    note: C2SNote
) {
    val was = boostedIds[note.id] ?: note.boosted
    boostedIds[note.id] = !was
    val rollback: (Boolean) -> Unit = { ok -> if (!ok) boostedIds[note.id] = was }
    if (was) dalvotix.unboost(note.id, rollback) else dalvotix.boost(note.id, rollback)
}
