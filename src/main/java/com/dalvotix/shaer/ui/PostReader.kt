/*
 * Shows one post full-screen with its reply thread, and lets the user like, boost and reply to
 * each note in it. The thread loads through dalvotix.loadThread, which gets five pieces of state
 * in one callback object. The list reads those states to show a spinner, an error, a not-shared
 * note, an empty note or the replies. Like and boost choices made here go into per-note maps that
 * override the values the notes arrived with. Each shown note records its on-screen bounds, which
 * the draggable help buoy reads to tell which note it was dropped on.
 */
package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.media.AudioPlayer
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.net.C2SNote
import dev.chrisbanes.haze.HazeState

/**
 * Reading one post: the note, its thread of replies (or why there is none), like, boost and reply
 * on each, and a help buoy of its own that can be dropped on any note shown here.
 */
@Composable
fun PostReader(
    note: C2SNote,
    dalvotix: DalvotixViewModel,
    player: AudioPlayer,
    hazeState: HazeState,
    helpCapture: MutableState<Triple<Bitmap, String, String>?>,
    showHelp: MutableState<Boolean>,
    onClose: () -> Unit,
) {
    // Every piece of thread state is keyed on note.id, so opening another post starts with an
    // empty thread, no overrides and no bounds instead of showing the old post's.
    val thread = remember(note.id) { mutableStateOf(emptyList<C2SNote>()) }
    val hiddenReplies = remember(note.id) { mutableStateOf(0) }
    val threadFailed = remember(note.id) { mutableStateOf(false) }
    val threadNotShared = remember(note.id) { mutableStateOf(false) }
    val threadLoading = remember(note.id) { mutableStateOf(true) }
    val replyLiked = remember(note.id) { mutableStateMapOf<String, Boolean>() }
    val replyBoosted = remember(note.id) { mutableStateMapOf<String, Boolean>() }
    val replyingTo = remember(note.id) { mutableStateOf(note) }
    val replying = remember(note.id) { mutableStateOf(false) }
    val noteBounds = remember(note.id) { mutableStateMapOf<String, Rect>() }
    // The buoy's bounds and drag offset are not keyed on the note, so they carry over when the
    // shown post changes.
    val buoyBounds = remember { mutableStateOf<Rect?>(null) }
    val buoyDrag = remember { mutableStateOf(Offset.Zero) }
    val view = LocalView.current
    val captureScope = rememberCoroutineScope()
    // Loads on opening, and again when the compose sheet closes, so a reply just sent shows.
    LaunchedEffect(note.id, replying.value) {
        // While the compose sheet is open nothing loads, and the status row keeps whatever it last
        // showed.
        if (replying.value) return@LaunchedEffect
        // Set before every load, reloads included, so the status row shows the spinner again while
        // the thread is fetched.
        threadLoading.value = true
        dalvotix.loadThread(note.id, PostReaderThreadLoaded(thread, hiddenReplies, threadFailed, threadNotShared, threadLoading))
    }
    BackHandler(onBack = onClose)
    // The loaded thread can hold the opened post itself; it is dropped here so the post is not
    // shown twice, once above and once among the replies.
    val replies = thread.value.filter { it.id != note.id }
    // One note with its like and reply buttons; the card's own menu and open do nothing here.
    val card: @Composable (C2SNote) -> Unit = { n ->
        val liked = replyLiked[n.id] ?: n.liked
        Column {
            // A like or boost choice made here wins over the note's own flag; with no entry in the
            // map, the note's own value is shown.
            PostCard(n, player, hazeState, replyBoosted[n.id] ?: n.boosted, liked,
                PostReaderBoostToggle(replyBoosted, n, dalvotix), PostReaderNoOp, PostReaderNoOp)
            Row {
                TextButton(onClick = PostReaderLikeToggle(replyLiked, n, dalvotix)) { Text(if (liked) "Unlike" else "Like") }
                // The Reply button only appears when the caps allow replies; it sets the target
                // before opening the sheet, so the sheet reads the note that was tapped.
                if (dalvotix.caps.replies) TextButton(onClick = {
                    PostReaderReplyTo(n, replyingTo).invoke()
                    PostReaderStartReply(replying).invoke()
                }) { Text("Reply") }
            }
        }
    }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Box(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Post", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") }
                    }
                }
                // The main post is keyed by its own id and records its bounds, so the buoy can be
                // dropped on it just as on any reply.
                item(note.id) { Box(Modifier.onGloballyPositioned(PostReaderNoteBounds(noteBounds, note))) { card(note) } }
                item {
                    // Order matters: loading hides an earlier failure, failure wins over
                    // not-shared, and "No replies yet." only shows when nothing is hidden either;
                    // otherwise the row stays empty and the replies follow.
                    when {
                        threadLoading.value -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                            Text("Loading replies…")
                        }
                        threadFailed.value -> Text("Couldn't load the replies.")
                        threadNotShared.value -> Text("Not shared by its source.")
                        replies.isEmpty() && hiddenReplies.value == 0 -> Text("No replies yet.")
                        else -> Unit
                    }
                }
                // Reply keys carry an "r" prefix, which keeps them apart from the main post's
                // plain id key.
                items(replies, key = { "r" + it.id }) { reply ->
                    Box(Modifier.onGloballyPositioned(PostReaderReplyBounds(noteBounds, reply))) { card(reply) }
                }
                // For example, 1 gives "1 reply hidden" and 3 gives "3 replies hidden".
                if (hiddenReplies.value > 0) item {
                    Text("${hiddenReplies.value} ${if (hiddenReplies.value == 1) "reply" else "replies"} hidden", style = MaterialTheme.typography.bodySmall)
                }
                // 100dp of blank room after the last item lets the final reply scroll up out of
                // the bottom corner where the buoy sits.
                item { Box(Modifier.size(100.dp)) }
            }
            // The reader's buoy, as on the home screen: drop it on a note here to ask for help with
            // it, tap it for help. Keyed on the notes, so the drag always knows the loaded thread.
            val capturable = listOf(note) + replies
            // Keying the drag handler on capturable restarts it whenever the thread changes, so it
            // always works with the notes now shown; the tap handler has a fixed key and is
            // installed once.
            Box(
                Modifier.align(Alignment.BottomEnd).offset(PostReaderBuoyOffset(buoyDrag)).padding(16.dp).size(88.dp)
                    .pointerInput(capturable) { buoyDragPointerBlock(view, captureScope, buoyBounds, noteBounds, capturable, dalvotix, helpCapture, buoyDrag) }
                    .pointerInput("readerHelpTap") { helpTapPointerBlock(showHelp) }
                    .onGloballyPositioned(PostReaderBoundsCallback(buoyBounds)),
                contentAlignment = Alignment.Center,
            ) { Text(text = "🛟", fontSize = 69.sp) }
        }
    }
    if (replying.value) {
        val target = replyingTo.value
        // The handle comes from the note's author info, or else is derived from its author URI, or
        // else is null; dismissing clears replying, which makes the thread reload.
        NoteComposeSheet(
            dalvotix, inReplyTo = target.id,
            replyToHandle = target.authorInfo?.handle ?: target.author?.let { ApActor.handleFromUri(it) },
            onDismiss = { replying.value = false },
        )
    }
}
