/*
 * Completion callback for a like request that restores the note's optimistic liked flag to its
 * earlier value on failure.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalvotix.shaer.net.C2SNote

internal class PostReaderLikeRollback(
    private val replyLiked: SnapshotStateMap<String, Boolean>,
    private val note: C2SNote,
    private val was: Boolean,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        // On success the flipped value set by the toggle remains.
        if (!ok) replyLiked[note.id] = was
    }
}
