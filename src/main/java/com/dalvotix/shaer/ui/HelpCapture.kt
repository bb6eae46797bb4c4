package com.dalvotix.shaer.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.FrameLayout
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.Stamp
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.QuotedPost
import java.net.URI
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Wait two posted frames, then draw [view] into a bitmap. */
private suspend fun awaitDraw(view: android.view.View): android.graphics.Bitmap =
    kotlinx.coroutines.suspendCancellableCoroutine { cont ->
        // Capture on the second posted frame, after layout and the first draw.
        view.post {
            view.post {
                // A view that never got a size would give a zero width or height, which
                // Bitmap.createBitmap rejects. Clamping to 1 yields a 1×1 bitmap instead.
                val bitmap = Bitmap.createBitmap(
                    view.width.coerceAtLeast(1),
                    view.height.coerceAtLeast(1),
                    Bitmap.Config.ARGB_8888,
                )
                view.draw(Canvas(bitmap))
                cont.resume(bitmap)
            }
        }
    }

/**
 * Render [note] as a card onto a bitmap, off-screen. Every image and emoji is preloaded
 * into [ImageCache] first so the capture bakes them in. Returns null if the activity has
 * no content view attached.
 */
suspend fun renderNoteToBitmap(
    activity: Activity,
    note: C2SNote,
    widthDp: Int = 320,
): android.graphics.Bitmap? {
    val urls = note.images.map { it.url } +
        note.customEmojis.values +
        note.authorInfo?.emojis?.values.orEmpty() +
        note.quote?.images?.map { it.url }.orEmpty() +
        note.quote?.emojis?.values.orEmpty() +
        listOfNotNull(note.authorInfo?.icon, note.boosterInfo?.icon, note.quote?.authorIcon)
    // Preloading first is meant to let rememberRemoteBitmap find each image when the card
    // composes. Any image still missing is left out of the capture.
    ImageCache.preload(activity, urls)
    return withContext(Dispatchers.Main) {
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content) ?: return@withContext null
        // Converts dp to pixels. For example, 320 dp at density 2.75 gives 880 px.
        val widthPx = (widthDp * activity.resources.displayMetrics.density).toInt()
        val view = ComposeView(activity).apply {
            setBackgroundColor(android.graphics.Color.WHITE)
            setContent { CaptureCard(note) }
        }
        // Alpha 0 keeps the card invisible while it is still attached, laid out and drawn like any
        // other view.
        val host = FrameLayout(activity).apply { alpha = 0f }
        host.addView(view, FrameLayout.LayoutParams(widthPx, FrameLayout.LayoutParams.WRAP_CONTENT))
        // The host must be attached to the activity's content view so the ComposeView composes and
        // gets a size. It is given the same pixel width as the card.
        root.addView(host, FrameLayout.LayoutParams(widthPx, FrameLayout.LayoutParams.WRAP_CONTENT))
        // The host is removed right after capture on the main thread, also when the capture is
        // cancelled, so it never stays in the activity's hierarchy.
        try { awaitDraw(view) } finally { root.removeView(host) }
    }
}

/** What a help report captures about a note. */
@Composable
private fun CaptureCard(note: C2SNote) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (!note.summary.isNullOrBlank()) {
                Text(note.summary, style = MaterialTheme.typography.labelLarge)
            }
            Text(
                text = noteAnnotated(note.content, MaterialTheme.colorScheme.primary, note.customEmojis),
                inlineContent = emojiInlineContent(note.customEmojis),
                style = MaterialTheme.typography.bodyMedium,
            )
            // An image whose bitmap is not available yet is skipped rather than drawn as a
            // placeholder.
            note.images.forEach { att ->
                rememberRemoteBitmap(att.url)?.let { bmp ->
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)),
                        contentScale = androidx.compose.ui.layout.ContentScale.FillWidth,
                    )
                }
            }
            note.quote?.let { CaptureQuoteCard(it) }
            if (note.videos.isNotEmpty()) {
                Text(
                    "Video · ${note.videos.size}",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                note.author?.let { CaptureMetaLine("Posted by ${actorHandle(it)}") }
                note.booster?.let { CaptureMetaLine("Boosted by ${actorHandle(it)}") }
                note.published?.let { CaptureMetaLine(Stamp.full(it)) }
                // Falls back to the id, so this line is always present.
                CaptureMetaLine(note.url ?: note.id)
            }
        }
    }
}

@Composable
private fun CaptureQuoteCard(post: QuotedPost) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(10.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            val naam = post.authorName ?: post.authorHandle
            if (!naam.isNullOrBlank()) {
                Text(naam, style = MaterialTheme.typography.labelLarge)
            }
            if (post.content.isNotBlank()) {
                Text(
                    text = noteAnnotated(post.content, MaterialTheme.colorScheme.primary, post.emojis),
                    inlineContent = emojiInlineContent(post.emojis),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Only the quote's first image is drawn.
            post.images.firstOrNull()?.let { att ->
                rememberRemoteBitmap(att.url)?.let { bmp ->
                    Image(
                        bitmap = bmp,
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)),
                        contentScale = androidx.compose.ui.layout.ContentScale.FillWidth,
                    )
                }
            }
            if (post.playerUrl != null || post.playable) {
                CaptureMetaLine("Video op deze kaart")
            }
            CaptureMetaLine(post.url)
        }
    }
}

@Composable
private fun CaptureMetaLine(text: String) {
    // One line only, so a long URL is cut off instead of wrapping.
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/** Post, poster and booster details with their known guardians, for a help report. */
suspend fun helpMeta(dalvotix: DalvotixViewModel, note: C2SNote): String {
    // An empty list reads "none known", so the line is never blank.
    fun handles(uris: List<String>): String =
        if (uris.isEmpty()) "none known"
        else uris.joinToString(", ") { actorHandle(it) }
    return buildList {
        add("Post: ${note.url ?: note.id}")
        note.author?.let {
            // Uses the profile's handle and URL when they are known, and the actor URI otherwise.
            add("Poster: ${note.authorInfo?.handle ?: actorHandle(it)} ${note.authorInfo?.url ?: it}")
            add("Guardians of poster: ${handles(dalvotix.guardiansOf(it))}")
        }
        note.booster?.let {
            add("Booster: ${note.boosterInfo?.handle ?: actorHandle(it)} $it")
            add("Guardians of booster: ${handles(dalvotix.guardiansOf(it))}")
        }
    }.joinToString("\n")
}

/** "@name@host" for an actor URI; falls back to the raw URI. */
fun actorHandle(uri: String): String {
    // A malformed URI makes the constructor throw, so the raw string is returned unchanged.
    val parsed = runCatching { URI(uri) }.getOrNull() ?: return uri
    // Relative or opaque URIs have no host, so they also fall back to the raw string.
    val host = parsed.host ?: return uri
    // The name is the last path segment after trailing slashes are dropped; a query or fragment is
    // not part of it. A URI on host h whose path ends in "/users/alice/" becomes "@alice@h".
    val name = parsed.path.trimEnd('/').substringAfterLast('/')
    return "@$name@$host"
}

/**
 * The help capture for [note], as the buoy dropped on its card starts it: the card drawn to a
 * bitmap, its help metadata and its plain text go into [helpCapture] for the preview dialog.
 * Nothing is stored when the card cannot be drawn.
 */
suspend fun captureBuoyHelp(
    activity: Activity,
    targetNote: C2SNote,
    dalvotix: DalvotixViewModel,
    helpCapture: androidx.compose.runtime.MutableState<Triple<Bitmap, String, String>?>,
) {
    // If rendering yields null, nothing is stored and helpCapture keeps its
    // previous value.
    val bitmap = renderNoteToBitmap(activity, targetNote) ?: return
    val meta = helpMeta(dalvotix, targetNote)
    // Triple order is bitmap, help metadata, plain text; readers of helpCapture
    // depend on it.
    helpCapture.value = Triple(
        bitmap,
        meta,
        notePlainText(targetNote.content)
    )
}
