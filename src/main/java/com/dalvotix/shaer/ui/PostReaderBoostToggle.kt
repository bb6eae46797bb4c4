/*
 * Flips a note's boost state optimistically, then asks the view model to boost or unboost,
 * attaching a rollback that undoes the flip on failure.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote

internal class PostReaderBoostToggle(
    private val replyBoosted: SnapshotStateMap<String, Boolean>,
    private val note: C2SNote,
    private val viewModel: DalvotixViewModel,
) : () -> Unit {
    override fun invoke() {
        // A note with no map entry yet falls back to its own flag, e.g. note.boosted = true and no
        // entry gives was = true.
        val was = replyBoosted[note.id] ?: note.boosted
        // Flipping before the request lets the UI change at once; the rollback receives was so it
        // can restore it.
        replyBoosted[note.id] = !was
        if (was) viewModel.unboost(note.id, PostReaderUnboostRollback(replyBoosted, note, was))
        else viewModel.boost(note.id, PostReaderBoostRollback(replyBoosted, note, was))
    }
}
