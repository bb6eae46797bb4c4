/*
 * Shows a full-screen dialog of the conversation heads that carry a wave or an unread wave, newest
 * first. On first composition HiLog asks the view model to reload conversations, then reads
 * conversationHeads on each recomposition, so the list redraws as the reload updates it. HiRow
 * works out who the other party is and whether the wave was the user's own.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.Stamp
import com.dalvotix.shaer.net.C2SNote

/**
 * The Hi log, opened from the account sheet: every conversation whose latest note is a wave,
 * newest first, with who and when.
 */
@Composable
fun HiLog(dalvotix: DalvotixViewModel, onClose: () -> Unit) {
    // The heads are read again on opening; nothing waits for the answer, the list follows them.
    LaunchedEffect(Unit) { dalvotix.loadConversations(HiLogNoOpAction) }
    // A head counts if it has a wave or an unread wave, and heads are sorted by Stamp.instant of
    // their published time, descending.
    val hellos = dalvotix.conversationHeads.filter { it.wave || it.unreadWave }
        .sortedByDescending { Stamp.instant(it.published) }
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                PanelTitle("Hi log", onClose)
                // The empty message sits above an empty list rather than replacing it.
                if (hellos.isEmpty()) {
                    Text("No hellos yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(hellos) { HiRow(dalvotix, it) }
                }
            }
        }
    }
}

/** One hello: the other person (a friend's name, else the author's), whether you or they waved, when. */
@Composable
private fun HiRow(dalvotix: DalvotixViewModel, note: C2SNote) {
    val mine = note.author == dalvotix.myActorId
    // For your own note, the other party is the first participant who isn't you. Otherwise, or if
    // no such participant exists, it is the author, or empty text when there is none.
    val other = (if (mine) note.participants.firstOrNull { it != dalvotix.myActorId } else null) ?: note.author.orEmpty()
    val friend = dalvotix.friends.firstOrNull { it.uri == other }
    // The name is the friend's display name, then the author's display name unless the note is
    // yours (that would be your own name), then the other uri's handle.
    val name = friend?.display ?: note.authorInfo?.display?.takeUnless { mine } ?: actorHandle(other)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Avatar(name, true, friend?.iconUrl ?: note.authorInfo?.icon?.takeUnless { mine })
        Column(Modifier.weight(1f)) {
            // Unread waves are shown in bold.
            Text(name, fontWeight = if (note.unreadWave) FontWeight.Bold else null, style = MaterialTheme.typography.bodyLarge)
            Text(
                if (mine) "You said hi" else "Said hi \uD83D\uDC4B",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(Stamp.short(note.published), style = MaterialTheme.typography.labelSmall)
    }
}
