/*
 * Draws a feed note, a quoted post, and the highlight around newly arrived notes. PostCard lays
 * the note out top to bottom inside a GlassCard and hands every action out through callbacks; only
 * audio playback talks to the shared AudioPlayer directly. QuoteCard is drawn inside PostCard for
 * note.quote and can also stand alone in its compact form. arrivalHighlight is a modifier that a
 * caller adds to outline a card.
 */
package com.dalvotix.shaer.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.media.AudioPlayer
import com.dalvotix.shaer.model.Stamp
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.QuotedPost
import dev.chrisbanes.haze.HazeState

/**
 * One note on glass: author and time, content, pictures, videos, the quote, audio tracks that
 * play through [player], and the boost and menu buttons. A tap on the body opens the reader.
 */
@Composable
fun PostCard(
    note: C2SNote,
    player: AudioPlayer,
    hazeState: HazeState,
    boosted: Boolean,
    liked: Boolean,
    onBoost: () -> Unit,
    onMenu: () -> Unit,
    onOpen: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    val meta = MaterialTheme.typography.labelSmall
    // The whole column opens the reader on a tap; the inner IconButtons consume their own taps
    // first.
    GlassCard(hazeState, Modifier.fillMaxWidth()) {
        Column(
            Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Without a booster display name, the booster's handle is derived from its id.
            note.booster?.let { Text("Boosted by ${note.boosterInfo?.display ?: actorHandle(it)}", style = meta) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Display name, else the handle derived from the author id, else an empty string;
                // the avatar uses the same text.
                val name = note.authorInfo?.display ?: note.author?.let { actorHandle(it) } ?: ""
                Avatar(name, motive = true, icon = note.authorInfo?.icon, size = 32.dp)
                Column(Modifier.weight(1f)) {
                    Text(name, style = MaterialTheme.typography.labelLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // An empty stamp becomes null and drops out. With handle "@a@x" and stamp "2h"
                    // the line reads "@a@x · 2h"; with no handle it is just "2h".
                    Text(listOfNotNull(note.authorInfo?.handle, Stamp.short(note.published).ifEmpty { null })
                        .joinToString(" · "), style = meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // The summary is shown as a warning line above the content; the content is still drawn
            // below it.
            note.summary?.takeIf { it.isNotBlank() }?.let { Text("⚠ $it", style = MaterialTheme.typography.labelLarge) }
            if (note.content.isNotBlank()) {
                Text(noteAnnotated(note.content, accent, note.customEmojis),
                    inlineContent = emojiInlineContent(note.customEmojis), style = MaterialTheme.typography.bodyMedium)
            }
            // While rememberRemoteBitmap gives null for an image, nothing is drawn for it.
            note.images.forEach { a ->
                rememberRemoteBitmap(a.url)?.let {
                    Image(it, a.name, Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)), contentScale = ContentScale.FillWidth)
                }
            }
            // Videos are only labelled here, with their name when they have one.
            note.videos.forEach { Text("🎬 Video" + (it.name?.let { n -> " · $n" } ?: ""), color = accent, style = MaterialTheme.typography.labelMedium) }
            note.quote?.let { QuoteCard(it) }
            if (note.helpRequest) Text("🛟 Help request", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            // One track plays at a time, app-wide; the card marks the one that is current.
            val tracks = note.audioTracks
            // Current is judged per track index, so only the playing track of this note is marked.
            tracks.forEachIndexed { i, t ->
                val current = player.isCurrent(note.id, i)
                val plays = current && player.playing
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the current track toggles it; any other track starts the note's
                    // tracks from index i.
                    IconButton(onClick = { if (current) player.toggle() else player.play(note.id, tracks, i) }, Modifier.size(36.dp)) {
                        if (plays) Text("❚❚", Modifier.semantics { contentDescription = "Pause" })
                        else Icon(Icons.Default.PlayArrow, "Play")
                    }
                    // Unnamed tracks are numbered from 1: index 0 shows "Track 1".
                    Text((if (plays) "♪ " else "") + (t.name ?: "Track ${i + 1}"), style = MaterialTheme.typography.labelMedium,
                        fontWeight = if (current) FontWeight.Bold else null, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBoost, Modifier.size(36.dp)) {
                    // The tint and the description both follow boosted.
                    Icon(Icons.Default.Refresh, if (boosted) "Unboost" else "Boost",
                        tint = if (boosted) accent else LocalContentColor.current)
                }
                // The like is only shown here; the card has no like button.
                if (liked) Text("♥", color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onMenu, Modifier.size(36.dp)) { Icon(Icons.Default.MoreVert, "Post menu") }
            }
        }
    }
}

/** A quoted post or a link's preview card; [compact] keeps it to a few lines without its picture. */
@Composable
fun QuoteCard(post: QuotedPost, compact: Boolean = false) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            (post.authorName ?: post.authorHandle)?.takeIf { it.isNotBlank() }?.let {
                Text(it, style = MaterialTheme.typography.labelLarge)
            }
            if (post.content.isNotBlank()) {
                Text(noteAnnotated(post.content, MaterialTheme.colorScheme.primary, post.emojis),
                    inlineContent = emojiInlineContent(post.emojis), style = MaterialTheme.typography.bodySmall,
                    maxLines = if (compact) 3 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
            }
            // Compact mode drops the picture; otherwise only the first image is drawn.
            if (!compact) post.images.firstOrNull()?.let { a ->
                rememberRemoteBitmap(a.url)?.let {
                    Image(it, null, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.FillWidth)
                }
            }
            // Either a player url or the playable flag is enough for the label.
            if (post.playerUrl != null || post.playable) Text("▶ Video", style = MaterialTheme.typography.labelSmall)
            Text(post.url, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A border in the accent colour around a newly arrived note, pulsing while [animate]; nothing when not new. */
fun Modifier.arrivalHighlight(isNew: Boolean, animate: Boolean): Modifier = if (!isNew) this else composed {
    // Without animation the border stays fully opaque; with it, alpha runs from 0.3 to 1 over 900
    // ms and back, repeating.
    val alpha = if (!animate) 1f else rememberInfiniteTransition(label = "arrival")
        .animateFloat(0.3f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "glow").value
    border(2.dp, MaterialTheme.colorScheme.primary.copy(alpha = alpha), RoundedCornerShape(14.dp))
}
