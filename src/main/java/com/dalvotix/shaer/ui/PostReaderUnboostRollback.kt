/*
 * Completion callback for an unboost request that restores the note's optimistic boosted flag to
 * its earlier value on failure.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalvotix.shaer.net.C2SNote

internal class PostReaderUnboostRollback(
    private val replyBoosted: SnapshotStateMap<String, Boolean>,
    private val note: C2SNote,
    private val was: Boolean,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // On success the flipped value set by the toggle stays in place.
        if (!ok) replyBoosted[note.id] = was
    }
}
