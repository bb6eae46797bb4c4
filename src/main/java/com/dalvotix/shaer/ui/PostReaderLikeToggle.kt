/*
 * Flips a note's like state optimistically, then asks the view model to like or unlike, attaching
 * a rollback that undoes the flip on failure.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote

internal class PostReaderLikeToggle(
    private val replyLiked: SnapshotStateMap<String, Boolean>,
    private val note: C2SNote,
    private val viewModel: DalvotixViewModel,
) : () -> Unit {
    override fun invoke() {
        // With no map entry yet, the note's own flag is used, e.g. note.liked = false and no entry
        // gives was = false.
        val was = replyLiked[note.id] ?: note.liked
        // Flipping first updates the UI before the request completes; the rollback gets was to
        // restore it.
        replyLiked[note.id] = !was
        if (was) viewModel.unlike(note.id, PostReaderUnlikeRollback(replyLiked, note, was))
        else viewModel.like(note.id, PostReaderLikeRollback(replyLiked, note, was))
    }
}
