/*
 * Renders the home feed as a lazy staggered grid of note cards, with an optional compose card in
 * the first slot. The grid reads compose capability and newly arrived note ids from the shared
 * view model. It writes into state holders owned by the caller: taps clear messagesMode, card
 * positions go into cardBounds, and local boost and like overrides come from the id-keyed maps.
 * Each callback is built from a small action object that receives the state it changes.
 */
package com.dalvotix.shaer.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.media.AudioPlayer
import com.dalvotix.shaer.net.C2SNote

import dev.chrisbanes.haze.HazeState

/**
 * Home feed as an adaptive staggered grid. When composing is allowed the first
 * cell is the new-post card and the notes follow it.
 */
@Composable
internal fun AnimatedVisibilityScope.HomeBaseFeedContent(
    gridState: LazyStaggeredGridState,
    messagesMode: MutableState<Boolean>,
    dalvotix: DalvotixViewModel,
    visibleFeed: List<C2SNote>,
    composeKind: MutableState<PostKind>,
    composingNew: MutableState<Boolean>,
    newPostPick: MutableState<NewPostPick>,
    cardBounds: SnapshotStateMap<String, Rect>,
    motionPaused: MutableState<Boolean>,
    player: AudioPlayer,
    hazeState: HazeState,
    boostedIds: SnapshotStateMap<String, Boolean>,
    likedIds: SnapshotStateMap<String, Boolean>,
    cardMenu: MutableState<C2SNote?>,
    reading: MutableState<C2SNote?>,
) {
    LazyVerticalStaggeredGrid(
        columns = StaggeredGridCells.Adaptive(160.dp),
        modifier = Modifier.fillMaxSize()
            .pointerInput(Unit) {
                // Tapping the grid area sets messagesMode to false.
                detectTapGestures(onTap = { messagesMode.value = false })
            }
            .padding(horizontal = 10.dp),
        state = gridState,
        verticalItemSpacing = 10.dp,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        val canCompose = dalvotix.caps.compose
        // When composing is allowed, one extra slot is reserved for the compose card. For example,
        // 5 notes become 6 items: index 0 is the card and indices 1 to 5 show notes 0 to 4.
        items(visibleFeed.size + if (canCompose) 1 else 0) { i ->
            if (canCompose && i == 0) {
                // remember has no keys, so these callbacks are built once per item. They receive
                // the MutableState holders rather than their current values.
                val onNew = remember {
                    startTextCompose(composeKind, composingNew)
                }
                val onKind = remember { PickComposeKind(composeKind, composingNew) }
                val onPick = remember { SetNewPostPick(newPostPick) }
                NewPostCard(onNew, onKind, onPick)
            } else {
                // Removes the compose-card offset so that note indices start at 0 in visibleFeed.
                val note = visibleFeed[i - if (canCompose) 1 else 0]
                val isNew = dalvotix.newNoteIds.contains(note.id)
                // The effect is keyed on both the new-note flag and the id. It restarts,
                // cancelling any pending run, when either of them changes.
                LaunchedEffect(isNew, note.id) {
                    markArrivalAfterDelay(isNew, dalvotix, note)
                }
                // Root bounds for every note card are stored by note id, overwritten on each
                // layout pass; a card that leaves the grid takes its bounds along.
                DisposableEffect(note.id) { onDispose { cardBounds.remove(note.id) } }
                // The highlight receives the new-note flag and whether motion is allowed, which is
                // the inverse of motionPaused.
                Box(
                    Modifier
                        .onGloballyPositioned(RecordCardBounds(cardBounds, note))
                        .arrivalHighlight(isNew, !motionPaused.value)
                ) {
                    // Entries in boostedIds and likedIds take precedence over the note's own
                    // flags. For example, if note.liked is false but likedIds holds true for its
                    // id, the card shows it as liked.
                    PostCard(
                        note,
                        player,
                        hazeState,
                        boostedIds[note.id] ?: note.boosted,
                        likedIds[note.id] ?: note.liked,
                        ToggleBoostAction(note, boostedIds, dalvotix),
                        OpenCardMenu(note, cardMenu),
                        OpenReading(note, dalvotix, reading),
                    )
                }
            }
        }
    }
}
