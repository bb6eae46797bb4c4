/*
 * Shows a modal bottom sheet for writing a new post or a reply, and sends it through the view
 * model. Text is held in a RichTextState, which gives both plain text and HTML at send time. Every
 * attachment, whether picked, photographed, recorded or shared in, is uploaded right away through
 * attach or attachBytes. An in-flight counter and the recorder state keep the send button disabled
 * until uploads and recording are done. Effects keyed on the text give a debounced link preview.
 * The sheet also applies shared content once and starts an opening action chosen by kind.
 */
package com.dalvotix.shaer.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.R
import com.dalvotix.shaer.media.ShareGate
import com.dalvotix.shaer.model.Mentions
import com.dalvotix.shaer.net.QuotedPost
import com.dalvotix.shaer.net.Visibility
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.text.Regex
import kotlin.io.readBytes

// Bericht opstellen, als modaal blad. Deelnemers, vrienden of publiek;
// deelnemers kies je per vriend. Bijlagen worden meteen geüpload zodra je ze kiest.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NoteComposeSheet(
    dalvotix: DalvotixViewModel,
    inReplyTo: String? = null,
    replyToHandle: String? = null,
    defaultVisibility: Visibility = Visibility.FRIENDS,
    kind: PostKind = PostKind.TEXT,
    initialText: String = "",
    initialMedia: List<Uri> = emptyList(),
    onDismiss: () -> Unit,
) {
    // A reply gets its own title, hides the visibility picker and is exempt from the rule that
    // participant posts need at least one selected friend.
    val isReply = inReplyTo != null
    val state = remember { RichTextState() }
    var showLinkDialog by remember { mutableStateOf(false) }
    var linkUrl by remember { mutableStateOf("https://") }
    var visibility by remember { mutableStateOf(defaultVisibility) }
    var selectedFriends by remember { mutableStateOf(setOf<String>()) }
    var attachments by remember { mutableStateOf(listOf<JSONObject>()) }
    // Counts uploads still in flight rather than holding a flag, so several concurrent picks are
    // tracked. Each attach adds one before the request and the callback subtracts one, and send
    // stays disabled while it is above zero.
    val uploading = remember { androidx.compose.runtime.mutableIntStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    // Voorbeeldkaart die verschijnt zodra je een URL intypt.
    var linkCard by remember { mutableStateOf<QuotedPost?>(null) }
    val firstUrl = remember(state.plain) {
        Regex("https?://\\S+").find(state.plain)?.value.orEmpty()
    }
    // Keyed on the URL, so every edit to it cancels the pending delay and only a URL left
    // unchanged for 700 ms is fetched. Removing the URL clears the card at once.
    LaunchedEffect(firstUrl) {
        if (firstUrl.isEmpty()) { linkCard = null; return@LaunchedEffect }
        delay(700) // wachten tot je even niet meer typt
        dalvotix.cardPreview(firstUrl) { linkCard = it }
    }

    // Bijlage toevoegen via een zojuist gekozen bestand.
    fun attach(uri: Uri?) {
        if (uri == null) return
        // Incremented before the request is started, so the send button is already disabled while
        // the upload runs.
        uploading.intValue += 1
        dalvotix.attachFromUri(uri) { att ->
            uploading.intValue -= 1
            // The limit of four is checked when the upload finishes, so a result arriving when
            // four are already held is dropped. A failed upload (null) is dropped as well, but the
            // counter is still decremented in both cases.
            if (att != null && attachments.size < 4) attachments = attachments + att
        }
    }

    // foto's en video's via de fotokiezer, audio als bestand
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { attach(it) }
    // Image and video pickers share one contract; the media filter comes from the request passed
    // at launch (ImageOnly or VideoOnly). A cancelled pick delivers null, which attach ignores.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { attach(it) }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { attach(it) }

    // Gedeelde tekst en media uit een andere app komen eenmalig in het bericht.
    // Media gaan door de poort: wat past wordt bijlage, over de rest krijg je uitleg.
    val context = LocalContext.current
    // Guards the shared-content effect so the initial text and media are applied only once, even
    // if the effect restarts because its keys change.
    var fromShare by remember { mutableStateOf(false) }
    var shareNote by remember { mutableStateOf<String?>(null) }
    // The flag is set before any work, so a restart with new keys returns immediately instead of
    // replacing text or attaching the media again.
    LaunchedEffect(initialText, initialMedia) {
        if (fromShare) return@LaunchedEffect
        fromShare = true
        // Blank shared text leaves the editor untouched; otherwise it replaces the content through
        // setPlain.
        if (initialText.isNotBlank()) state.setPlain(initialText)
        if (initialMedia.isEmpty()) return@LaunchedEffect
        // Index-aligned with initialMedia so types[i] belongs to the i-th URI; an unknown MIME
        // type becomes an empty string.
        val types = initialMedia.map { context.contentResolver.getType(it).orEmpty() }
        // The refused kinds are turned into an explanation that is shown under the text field;
        // only media whose type ShareGate.allowed accepts for the server caps is uploaded.
        val refused = ShareGate.refusedKinds(types, dalvotix.caps)
        shareNote = ShareGate.explain(refused)
        // alleen soorten die de server aankan
        initialMedia.forEachIndexed { i, uri -> if (ShareGate.allowed(types[i], dalvotix.caps)) attach(uri) }
    }

    // foto meteen maken en die er direct achteraan hangen
    var cameraUri by remember { mutableStateOf<Uri?>(null) }
    // cameraUri was set by shoot just before launch. A cancelled shot passes null, which attach
    // ignores, and the URI is cleared either way so a later result cannot reuse it.
    val takePhoto = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        attach(if (ok) cameraUri else null)
        cameraUri = null
    }
    // Spraakbericht inspreken; een blad dat weggeveegd wordt, laat geen
    // lopende opname achter.
    var recorder by remember { mutableStateOf<android.media.MediaRecorder?>(null) }
    var recordFile by remember { mutableStateOf<java.io.File?>(null) }
    // Elapsed seconds of the current recording; reset to zero by startRecording and advanced by
    // the ticking effect below.
    val recordSecs = remember { androidx.compose.runtime.mutableIntStateOf(0) }

    // Each call is wrapped because MediaRecorder.stop throws when nothing usable was recorded.
    // Both calls are no-ops when no recorder exists, so dispose can call this unconditionally.
    fun stopRecording(send: Boolean) {
        runCatching { recorder?.stop() }
        runCatching { recorder?.release() }
        recorder = null
        // The file reference is taken and cleared in one step, so a second stop cannot upload the
        // same recording again.
        val f = recordFile.also { recordFile = null }
        // An empty file means nothing was captured, so it is not uploaded; with send false the
        // recording is simply abandoned.
        if (send && f != null && f.length() > 0) {
            uploading.intValue += 1
            // The whole file is read into memory and labelled audio/mp4 to match the MPEG_4
            // container set in startRecording; the limit of four applies as in attach.
            dalvotix.attachBytes(f.readBytes(), f.name, "audio/mp4") { att ->
                uploading.intValue -= 1
                if (att != null && attachments.size < 4) attachments = attachments + att
            }
        }
    }
    // Writes to a timestamped .m4a under the cache's rec folder. MediaRecorder needs this order:
    // source, format, encoder, output file, prepare, start.
    fun startRecording() {
        val dir = java.io.File(context.cacheDir, "rec").also { it.mkdirs() }
        val f = java.io.File(dir, "opname-${System.currentTimeMillis()}.m4a")
        @Suppress("DEPRECATION")
        val r = android.media.MediaRecorder()
        runCatching {
            r.setAudioSource(android.media.MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(android.media.MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(android.media.MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(f.path)
            r.prepare(); r.start()
            // State is only set after start succeeds, so a failure leaves recorder null, the UI
            // shows no recording and the half-set-up recorder is released.
            recordFile = f; recorder = r; recordSecs.intValue = 0
        }.onFailure { runCatching { r.release() } }
    }
    // A denied permission does nothing; a granted one starts recording right away.
    val micPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) startRecording()
    }
    // A tap while recording stops and uploads. Otherwise recording starts directly when the
    // microphone permission is held, or the permission is requested first.
    fun toggleRecording() {
        if (recorder != null) stopRecording(send = true)
        else if (androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED) startRecording()
        else micPerm.launch(android.Manifest.permission.RECORD_AUDIO)
    }
    // de tijd optellen terwijl hij loopt
    androidx.compose.runtime.LaunchedEffect(recorder != null) {
        // Keyed on whether a recorder exists: when it becomes null the key changes, this loop is
        // cancelled and the restarted effect exits at once. After 75 ticks the label reads 1:15.
        while (recorder != null) { kotlinx.coroutines.delay(1000); recordSecs.intValue += 1 }
    }
    // Runs when the sheet leaves composition, so a swiped-away sheet releases the microphone and
    // discards the recording unsent.
    androidx.compose.runtime.DisposableEffect(Unit) {
        onDispose {
            stopRecording(send = false)
        }
    }

    // Runs once when the sheet opens. PHOTO opens the camera, AUDIO starts recording (possibly
    // asking for permission first), VIDEO opens the picker with videos only, and other kinds start
    // with the empty editor.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        when (kind) {
            PostKind.PHOTO -> shoot(context, { cameraUri = it }, takePhoto)
            PostKind.AUDIO -> toggleRecording()
            PostKind.VIDEO -> pickVideo.launch(
                androidx.activity.result.PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.VideoOnly))
            else -> Unit
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.padding(horizontal = 16.dp)
                .padding(bottom = 24.dp).fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // For non-replies the title follows defaultVisibility, not the currently selected
            // visibility, so switching segments does not change it.
            Text(
                if (isReply) "Reply" + (replyToHandle?.let { " to $it" } ?: "")
                else if (defaultVisibility == Visibility.PUBLIC) "New post" else "New message",
                style = MaterialTheme.typography.titleLarge
            )
            dalvotix.banner?.let { Banner(it) }
            // uitleg bij het soort bericht
            kind.hint?.let {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Icon(painterResource(kind.iconRes), null, Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(it, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            // Zichtbaarheid kiezen; een reactie heeft geen keuze
            if (!isReply) {
                // The list order sets each segment's index for itemShape, which rounds only the
                // outer corners of the first and last segments.
                val opties = listOf(
                    Visibility.PARTICIPANTS to "Participants",
                    Visibility.FRIENDS to "Friends",
                    Visibility.PUBLIC to "Public"
                )
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    opties.forEachIndexed { i, (v, label) ->
                        SegmentedButton(shape = SegmentedButtonDefaults.itemShape(i, opties.size),
                            selected = visibility == v, label = { Text(label) },
                            onClick = { visibility = v })
                    }
                }
            }
            // Each chip toggles its friend's uri in a set, so a friend cannot be selected twice.
            // The selection is kept even when visibility changes, but it is only required when
            // PARTICIPANTS is chosen.
            if (visibility == Visibility.PARTICIPANTS) {
                if (dalvotix.friends.isEmpty()) {
                    Text("No friends to address yet.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                dalvotix.friends.forEach { fr ->
                    val on = fr.uri in selectedFriends
                    FilterChip(
                        selected = on,
                        onClick = {
                            selectedFriends = if (on) selectedFriends - fr.uri
                                              else selectedFriends + fr.uri
                        },
                        label = { friendLabel(fr) }
                    )
                }
            }

            // Bij vrienden-zichtbaarheid waarschuwen voor vermelde mensen
            // die je niet volgen.
            val elders = remember(state.plain, visibility, dalvotix.followerHandles) {
                // The check only runs for FRIENDS visibility and is remembered on text, visibility
                // and follower handles, so it is not rerun on unrelated recompositions.
                if (visibility != Visibility.FRIENDS) emptyList()
                else Mentions.notFollowing(state.plain, dalvotix.followerHandles)
            }
            if (elders.isNotEmpty()) {
                // The verb agrees with the count: one handle gives "doesn't", two or more give
                // "don't".
                Text("${elders.joinToString(", ")} " +
                    (if (elders.size == 1) "doesn't" else "don't") +
                    " follow you. They'll still get this post, but their app can't fetch it back — no replies underneath, and replying may fail.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Werkbalk: opmaak, link, camera, opname en bibliotheek.
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // toggle takes the Typeface style constant. The tint reflects typingBold, the
                // style that newly typed text will get.
                IconButton(onClick = { state.toggle(android.graphics.Typeface.BOLD) }) {
                    Icon(painterResource(R.drawable.ic_bold), "Bold",
                        tint = if (state.typingBold) MaterialTheme.colorScheme.primary else LocalContentColor.current)
                }
                IconButton(onClick = { state.toggle(android.graphics.Typeface.ITALIC) }) {
                    Icon(painterResource(R.drawable.ic_italic), "Italic",
                        tint = if (state.typingItalic) MaterialTheme.colorScheme.primary else LocalContentColor.current)
                }
                IconButton(onClick = { showLinkDialog = true }) {
                    Icon(painterResource(R.drawable.ic_link), "Link")
                }
                // The weighted spacer takes the free width, pushing the camera, mic and library
                // buttons to the right edge.
                Spacer(Modifier.weight(1f))
                // foto meteen maken
                IconButton(onClick = {
                    shoot(context, { cameraUri = it }, takePhoto)
                }) { Icon(painterResource(R.drawable.ic_camera), "Make a photo") }
                // spraakbericht meteen inspreken
                IconButton(onClick = { toggleRecording() }) {
                    // Tinted with the error colour while a recorder exists, matching the red
                    // recording line below.
                    Icon(painterResource(R.drawable.ic_mic), "Voice note",
                        tint = if (recorder != null) MaterialTheme.colorScheme.error else LocalContentColor.current)
                }
                // bibliotheek: foto, video of geluidsbestand
                var menu by remember { mutableStateOf(false) }
                Box {
                    IconButton(onClick = { menu = true }) {
                        Icon(painterResource(R.drawable.ic_library), "From library")
                    }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(text = { Text("Photo from library") },
                            onClick = { menu = false
                                pickImage.launch(PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.ImageOnly)) })
                        DropdownMenuItem(text = { Text("Video from library") },
                            onClick = { menu = false
                                pickVideo.launch(PickVisualMediaRequest(
                                    ActivityResultContracts.PickVisualMedia.VideoOnly)) })
                        DropdownMenuItem(text = { Text("Audio file") },
                            onClick = { menu = false
                                pickAudio.launch("audio/*") })
                    }
                }
            }
            if (recorder != null) {
                // Minutes are not padded and seconds are padded to two digits: 5 seconds shows
                // 0:05, 75 shows 1:15.
                Text("● Recording ${recordSecs.intValue / 60}:" +
                    (recordSecs.intValue % 60).toString().padStart(2, '0') +
                    " · tap the mic to stop",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error)
            }

            RichTextField(state, placeholder = "Say something…",
                modifier = Modifier.fillMaxWidth())

            // uitleg waarom gedeelde media er niet bij zijn
            shareNote?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // voorbeeldkaart van de eerste link
            linkCard?.let { com.dalvotix.shaer.ui.QuoteCard(it, compact = true) }

            // Bijlagen; tikken haalt er een weg
            if (attachments.isNotEmpty() || uploading.intValue > 0) {
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Removal uses list minus, and JSONObject does not override equals, so a tap
                    // removes that exact attachment object.
                    attachments.forEach { a ->
                        FilterChip(selected = true, onClick = { attachments = attachments - a },
                            label = { attachmentLabel(a) })
                    }
                    if (uploading.intValue > 0) {
                        // The same counter covers every upload; the view model's transcoding flag
                        // only changes which label is shown.
                        Text(if (dalvotix.transcoding) "preparing the video…" else "uploading…",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }

            // All must hold. No send is in progress, no upload is in flight and nothing is
            // recording. There must be text or an attachment. For a non-reply with PARTICIPANTS
            // visibility at least one friend must be selected.
            val canSend = !sending && uploading.intValue == 0 && recorder == null &&
                (state.plain.isNotBlank() || attachments.isNotEmpty()) &&
                (isReply || visibility != Visibility.PARTICIPANTS || selectedFriends.isNotEmpty())

            // sending disables the button until the callback arrives. On failure the sheet stays
            // open with its content intact; the visibility goes out as the enum name, and the text
            // goes out both as plain text and as HTML.
            Button(
                onClick = {
                    sending = true
                    dalvotix.sendPost(state.plain, selectedFriends, inReplyTo, attachments,
                        visibility = visibility.name, html = state.html()) { ok ->
                        sending = false
                        if (ok) onDismiss()
                    }
                },
                enabled = canSend,
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (isReply) "Reply" else "Post") }

            OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text("Cancel")
            }
        }
    }

    if (showLinkDialog) {
        AlertDialog(
            onDismissRequest = { showLinkDialog = false },
            title = { Text("Insert a link") },
            text = {
                OutlinedTextField(value = linkUrl, onValueChange = { linkUrl = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("URL") })
            },
            confirmButton = {
                TextButton(onClick = { state.link(linkUrl); showLinkDialog = false }) {
                    Text("Insert")
                }
            },
            dismissButton = {
                TextButton(onClick = { showLinkDialog = false }) { Text("Cancel") }
            }
        )
    }
}

// foto vers uit de camera maken; lukt het starten niet, dan gebeurt er niets
private fun shoot(
    context: Context,
    setUri: (Uri) -> Unit,
    takePhoto: ActivityResultLauncher<Uri>
) {
    // The photo goes to a timestamped .jpg under the cache's camera folder. It is exposed through
    // a FileProvider whose authority is the package name plus ".fileprovider", which the manifest
    // must declare.
    val dir = java.io.File(context.cacheDir, "camera").also { it.mkdirs() }
    val f = java.io.File(dir, "foto-${System.currentTimeMillis()}.jpg")
    val uri = androidx.core.content.FileProvider.getUriForFile(
        context, "${context.packageName}.fileprovider", f)
    // The URI is stored before launching, so the result callback can find the file it asked the
    // camera to fill.
    setUri(uri)
    // Only the launch is wrapped, so a missing camera app does nothing; getUriForFile above can
    // still throw.
    runCatching { takePhoto.launch(uri) }
}

// Label van een vriendenchip: avatar en naam.
@Composable
private fun friendLabel(fr: com.dalvotix.shaer.model.Friend) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Avatar(fr.display, motive = true, icon = fr.iconUrl, size = 20.dp)
        Text(fr.display)
    }
}

// Label van een geüploade bijlage {url, mediaType, name}: soort en naam.
@Composable
private fun attachmentLabel(a: JSONObject) {
    // The attachment's mediaType is mapped to a category to choose an icon; any type
    // ShareGate.kindOf does not place in images, music or video gets the paperclip.
    val soort = when (ShareGate.kindOf(a.optString("mediaType"))) {
        ShareGate.IMAGES -> "🖼"
        ShareGate.MUSIC -> "🎵"
        ShareGate.VIDEO -> "🎬"
        else -> "📎"
    }
    // A blank name falls back to the last path segment of the URL. The trailing ✕ marks that a tap
    // removes the attachment, and the label is held to one line.
    Text("$soort ${a.optString("name").ifBlank { a.optString("url").substringAfterLast('/') }} ✕", maxLines = 1)
}
