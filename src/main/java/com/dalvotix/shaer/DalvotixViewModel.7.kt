/*
 * Posts, deletes posts and uploads attachments for whichever server is set, using a per-actor
 * token from the keystore-backed store. Posting and deleting run through act, which reports a
 * Boolean to onDone; a successful delete also filters the post out of feed. Attaching needs both a
 * server and a stored token for its actor, or onDone gets null at once. The upload then runs on
 * viewModelScope with blocking work on Dispatchers.IO, sets banner when it fails, and hands onDone
 * either a descriptor or null.
 */
package com.dalvotix.shaer

import android.app.Application
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.media.ImageNormalizer
import com.dalvotix.shaer.media.MediaLimits
import com.dalvotix.shaer.media.VideoTranscoder
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.Visibility
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DalvotixViewModel(application: Application) : AndroidViewModel(application) {

    /** The Dalvotix server this app is in conversation with. */
    var server: DalvotixServer? = null

    /**
     * Tokens are keyed by the server's actorId, so switching server means a different token
     * lookup.
     */
    private val store = KeystoreTokenStore(application)

    /** Post a message. [visibility] defaults to FRIENDS; [recipients] narrows
     *  it — see Visibility.
     *  [html] is the rich body when the author used formatting; null for plain text.
     *  [attachments] are already-uploaded media descriptors (from
     *  attachBytes/attachFromUri). */
    fun post(
        text: String,
        visibility: Visibility = Visibility.FRIENDS,
        recipients: List<String> = emptyList(),
        html: String? = null,
        attachments: List<JSONObject> = emptyList(),
        onDone: (Boolean) -> Unit = {},
    ) = act(onDone) { postBody(text, visibility, recipients, attachments, html) }

    /**
     * Delete your own post, then drop it from the feed on success. A failure
     * leaves the feed untouched.
     */
    fun deletePost(note: C2SNote, onDone: (Boolean) -> Unit = {}) {
        // The id is captured up front so the success callback filters against that value.
        val id = note.id
        act({ ok ->
            if (ok) feed = feed.filter { it.id != id }
            onDone(ok)
        }) { deletePostBody(id) }
    }

    /**
     * Upload bytes that are already in memory (such as a recording), then hand
     * back the attachment descriptor that a post's attachments array takes
     * (see attachFromUri below).
     *
     * Failure mirrors attachFromUri's: a null result plus a banner.
     */
    fun attachBytes(bytes: ByteArray, name: String, mime: String, onDone: (JSONObject?) -> Unit) {
        // With no server or no stored token, the caller gets null straight away and no banner is
        // set.
        val s = server ?: return onDone(null)
        val token = store.loadToken(s.actorId) ?: return onDone(null)
        viewModelScope.launch {
            // The upload runs off the main thread, and a null result sets the banner before onDone
            // is called.
            val media = withContext(Dispatchers.IO) { uploadBytes(s, token, bytes, name, mime) }
            if (media == null) banner = "Could not attach the recording."
            onDone(media)
        }
    }

    /**
     * Upload a picked file to this server's media route, then hand back the
     * attachment descriptor that a post's attachments array takes. Failures
     * show a banner and a null result, so the caller never has to clean up.
     *
     * A picture is first passed through [ImageNormalizer] on-device. A video
     * that isn't already web-ready is transcoded to MP4 first.
     *
     * If the file that would be sent still comes out over the ceiling, the
     * attempt is refused with a message naming the limit rather than sent.
     */
    fun attachFromUri(uri: Uri, onDone: (JSONObject?) -> Unit) {
        val s = server ?: return onDone(null)
        val token = store.loadToken(s.actorId) ?: return onDone(null)
        viewModelScope.launch {
            val resolver = getApplication<Application>().contentResolver
            // When the provider reports no type, the generic binary type is used, and isMedia then
            // judges that value.
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            // Only a picture, a sound or a film is accepted; anything else is
            // refused up front.
            if (!MediaLimits.isMedia(mime)) {
                banner = "That has to be a picture, a sound or a film."
                return@launch onDone(null)
            }
            // An empty name and a zero size are the defaults when the provider gives nothing.
            var name = ""
            // A size left at 0 passes both ceiling checks for a file sent untouched, because only
            // a converted file supplies a real length.
            var size = 0L
            // A failing lookup is ignored; the fallbacks below cover it.
            runCatching {
                // The projection order fixes the indexes read below: 0 is the display name and 1
                // is the size.
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            if (!c.isNull(0)) name = c.getString(0)
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
            }
            // For example, a last segment of "a/b.png" gives "b.png", and a uri with no last
            // segment is named "media".
            if (name.isEmpty()) name = uri.lastPathSegment?.substringAfterLast('/') ?: "media"
            // The fast-fail: a file reported over the ceiling is stopped here,
            // before any processing.
            if (size > MediaLimits.maxBytes(mime)) {
                banner = MediaLimits.tooBig(mime)
                return@launch onDone(null)
            }
            val ctx = getApplication<Application>()
            var converted: File? = null
            // Only a video that isn't already web-ready is converted, and transcoding is cleared
            // in finally whether conversion returns, returns null or throws.
            if (mime.startsWith("video/") && !VideoTranscoder.alreadyWebReady(ctx, uri, mime)) {
                transcoding = true
                val made = try {
                    VideoTranscoder.toWebMp4(ctx, uri)
                } catch (e: Exception) {
                    null
                } finally {
                    transcoding = false
                }
                if (made == null) {
                    banner = "Could not prepare that video."
                    return@launch onDone(null)
                }
                converted = made
            }
            // A picture goes through the on-device normaliser. One it leaves
            // untouched comes back as null and is sent as it stands, name and
            // format and all.
            var normalized: ImageNormalizer.Klaar? = null
            if (mime.startsWith("image/")) {
                // The normaliser runs on IO, and a null return means the picture goes out
                // unchanged.
                normalized = withContext(Dispatchers.IO) {
                    ImageNormalizer.prepare(ctx, uri, mime, name, size)
                }
            }
            // Exactly one converted output ever exists: an image and a video are
            // mutually exclusive, so a single handle is all the cleanup needed.
            val upload = converted ?: normalized?.file
            // Settle exactly what goes over the wire and judge it against the
            // ceiling before a single byte leaves the phone.
            val sendName = when {
                // A transcoded video is always sent as video.mp4 with video/mp4, whatever name was
                // picked.
                converted != null -> "video.mp4"
                normalized != null -> normalized.name
                else -> name
            }
            val sendMime = when {
                converted != null -> "video/mp4"
                normalized != null -> normalized.mime
                else -> mime
            }
            // A converted file is measured by its real length, and the original falls back to the
            // provider-reported size.
            val sendSize = upload?.length() ?: size
            var failure: String? = null
            if (sendSize > MediaLimits.maxBytes(sendMime)) {
                // The converted file is deleted before refusing, so no output is left behind.
                upload?.delete()
                banner = MediaLimits.tooBig(sendMime)
                return@launch onDone(null)
            }
            // noRoute and failure are written inside the IO block and read afterwards to choose
            // the banner.
            var noRoute = false
            val result = withContext(Dispatchers.IO) {
                var media: JSONObject? = null
                if (upload != null) {
                    // Upload the converted output, or the normaliser's bytes.
                    var hash: String? = null
                    var serverSize: Long? = null
                    try {
                        // use closes the stream and finally deletes the file, even when
                        // uploadMedia throws.
                        upload.inputStream().use { input ->
                            when (val r = DalvotixCaproverClient().uploadMedia(
                                s, token, sendName, sendMime, input, sendSize,
                            )) {
                                is MediaUpload.Ok -> { hash = r.hash; serverSize = r.size }
                                is MediaUpload.Refused -> failure = r.message
                                is MediaUpload.NoUploadRoute -> noRoute = true
                            }
                        }
                    } finally {
                        upload.delete()
                    }
                    val h = hash
                    if (h != null) {
                        // A descriptor is built only when a hash came back, and the server's size
                        // is preferred over sendSize when the server gave one.
                        media = MediaAttachment(
                            hash = h, mime = sendMime, size = serverSize ?: sendSize, name = sendName,
                        ).toJson()
                    }
                } else {
                    // Untouched: stream the original on as-is.
                    when (val r = DalvotixCaproverClient().uploadMedia(
                        s, token, sendName, sendMime, { resolver.openInputStream(uri) }, sendSize,
                    )) {
                        is MediaUpload.Ok -> media = MediaAttachment(
                            hash = r.hash, mime = sendMime, size = r.size, name = sendName,
                        ).toJson()
                        is MediaUpload.Refused -> failure = r.message
                        is MediaUpload.NoUploadRoute -> noRoute = true
                    }
                }
                media
            }
            // Say why it failed rather than a flat, unhelpful no.
            if (result == null) {
                // The banner checks in order: a missing upload route first, then the server's
                // refusal message, then a generic line.
                banner = if (noRoute) "This server does not take attachments."
                else failure ?: "Could not attach that file."
            }
            // The caller gets the descriptor, or null after the banner has been set.
            onDone(result)
        }
    }

}
