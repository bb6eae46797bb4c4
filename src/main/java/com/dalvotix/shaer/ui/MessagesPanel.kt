/*
 * Shows one conversation and lets the person reply to it. personName resolves a display name from
 * the friends list, then from the notes in openHistory and conversationHeads, then from the uri,
 * and MessagesPanel passes it to conversationName and speakerLabel. Two effects share one list
 * state: the first scrolls to the first unread or newest note and only then sets settled, and the
 * second waits for settled before watching for the top of the list to ask loadMoreConversation for
 * older pages. Sending goes through dalvotix.message, whose callback re-enables the button and
 * clears the field on success.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.media.AudioPlayer
import com.dalvotix.shaer.model.conversationName
import com.dalvotix.shaer.model.speakerLabel
import dev.chrisbanes.haze.HazeState

/** A person's name: a friend's display name, else the name a note of theirs carries, else the last path segment. */
internal fun personName(dalvotix: DalvotixViewModel, uri: String): String =
    dalvotix.friends.firstOrNull { it.uri == uri }?.display
        ?: (dalvotix.openHistory + dalvotix.conversationHeads).lastOrNull { it.author == uri && it.authorInfo?.name != null }?.authorInfo?.name
        ?: uri.trimEnd('/').substringAfterLast('/')

/**
 * One conversation: its history oldest first, older pages fetched when scrolled to the top, the
 * first unread message marked, and a field to send a message.
 */
@Composable
fun MessagesPanel(
    dalvotix: DalvotixViewModel,
    counterpart: String,
    hazeState: HazeState,
    player: AudioPlayer,
    onClose: () -> Unit,
) {
    // Loading the conversation also marks it read; leaving it tells the view model it closed.
    LaunchedEffect(counterpart) { dalvotix.loadConversation(counterpart) }
    // Keyed on counterpart, so switching to another counterpart also closes the previous
    // conversation, not only leaving the panel.
    DisposableEffect(counterpart) { onDispose { dalvotix.closeConversation() } }
    // The one list that the scroll effect, the paging watcher and the LazyColumn all read.
    val history = dalvotix.openHistory
    val listState = rememberLazyListState()
    // Starts false for each counterpart so the top-of-list watcher stays quiet until the first
    // scroll lands; a fresh list sits at index 0, where canScrollBackward is false, and would
    // otherwise ask for older pages at once.
    var settled by remember(counterpart) { mutableStateOf(false) }
    // Keyed on counterpart, so opening another conversation starts with an empty draft.
    var text by remember(counterpart) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val name: (String) -> String = { personName(dalvotix, it) }
    // A new latest message (or the first page) brings the first unread, else the newest, into view;
    // older pages are prepended and keep the position.
    LaunchedEffect(counterpart, history.lastOrNull()?.id) {
        // An empty history, as when another counterpart has just opened, drops settled back to
        // false so paging waits for the next first page.
        if (history.isEmpty()) { settled = false; return@LaunchedEffect }
        // indexOfFirst gives -1 when the unread id is null or not among the loaded notes. With 10
        // notes and the unread one at index 7 the list scrolls to 7; with no match it scrolls to
        // 9. A prepended older page leaves the last id, the effect's key, unchanged, so this does
        // not run again.
        val unread = history.indexOfFirst { it.id == dalvotix.openFirstUnreadId }
        listState.scrollToItem(if (unread >= 0) unread else history.lastIndex)
        settled = true
    }
    // Reaching the top asks for the page behind the cursor once; after a failure, scrolling away
    // and back asks again.
    LaunchedEffect(counterpart) {
        // snapshotFlow emits only when the value changes, so sitting at the top with the same
        // cursor asks once; scrolling away emits null, and coming back emits the cursor again. A
        // cursor that arrives while a load is in flight is skipped.
        snapshotFlow { if (settled && !listState.canScrollBackward) dalvotix.openHistoryMore else null }
            .collect { cursor -> if (cursor != null && !dalvotix.openHistoryLoading) dalvotix.loadMoreConversation() }
    }
    // Title row, optional progress bar, the list taking all remaining height by weight, then the
    // input row at the bottom.
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(conversationName(counterpart, name), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onClose) { Text("Close") }
        }
        // Shown during any conversation load, the first page or an older one.
        if (dalvotix.openHistoryLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Keyed by note id, so rows keep their identity when older pages are prepended above
            // them.
            items(history, key = { it.id }) { note ->
                val mine = note.author == dalvotix.myActorId
                Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
                    // The divider sits inside the first unread note's item, so scrolling to that
                    // index shows the divider and it moves with the note.
                    if (note.id == dalvotix.openFirstUnreadId) {
                        HorizontalDivider()
                        Text("Unread", Modifier.align(Alignment.CenterHorizontally), style = MaterialTheme.typography.labelSmall)
                    }
                    // When speakerLabel gives null, no label line is drawn.
                    speakerLabel(counterpart, note, mine, name)?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
                    GlassBubble(hazeState, mine, Modifier.widthIn(max = 300.dp)) {
                        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                            Text(notePlainText(note.content))
                            // Voice and audio attachments play through the app's one player.
                            if (note.audioTracks.isNotEmpty()) {
                                // Any track of this note counts as current; play starts the note's
                                // tracks without an index, unlike PostCard, which passes one.
                                val current = player.now?.noteId == note.id
                                // Tapping the current note pauses or resumes it; otherwise this
                                // note's tracks start and replace whatever the player held.
                                TextButton(onClick = { if (current) player.toggle() else player.play(note.id, note.audioTracks) }) {
                                    Text(if (current && player.playing) "Pause" else "Play")
                                }
                            }
                        }
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(text, { text = it }, Modifier.weight(1f), placeholder = { Text("Message") })
            // The button stays disabled from the tap until the callback, so a second send cannot
            // start while one is in flight.
            Button(
                onClick = {
                    sending = true
                    dalvotix.message(counterpart, text, replyTo = null, attachments = emptyList()) { ok ->
                        sending = false
                        // A failed send keeps the draft so it can be sent again.
                        if (ok) text = ""
                    }
                },
                enabled = text.isNotBlank() && !sending,
            ) { ButtonLabel("Send", sending) }
        }
    }
}
