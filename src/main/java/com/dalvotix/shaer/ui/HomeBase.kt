/*
 * Builds the home screen from one BoxWithConstraints and a set of remembered flags. messagesMode,
 * openThread, reading and menuOpen decide which layers show. The show flags, cardMenu, waveTarget
 * and helpCapture open the dialogs and sheets drawn after the box. The theme package is loaded on
 * the IO dispatcher each time ThemeState.revision changes, and its scene is the haze source the
 * feed cards blur. Effects keyed on these flags reload conversations, guardian queues and checks,
 * close the menu and launch the media pickers.
 */
package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dalvotix.shaer.AppViewModel
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.SharedIn
import com.dalvotix.shaer.media.AudioPlayer
import com.dalvotix.shaer.model.withoutOrbit
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.theme.ThemeData
import com.dalvotix.shaer.theme.ThemeLoader
import com.dalvotix.shaer.theme.ThemePackage
import com.dalvotix.shaer.theme.ThemeState
import com.dalvotix.shaer.theme.menuItems
import com.dalvotix.shaer.theme.split
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.haze
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Height of the strip of scene above the cards; a tap on it switches to messages mode. */
private val SCENE_STRIP = 132.dp

/**
 * The home screen: the theme's scene on the sky colour, the feed grid of cards over it (or, in
 * messages mode, the sky of people above the lowered grid), the menu, the help buoy, and the
 * sheets and dialogs the menu, the cards and the buoy open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeBase(dalvotix: DalvotixViewModel, home: AppViewModel) {
    val context = LocalContext.current
    val view = LocalView.current
    val captureScope = rememberCoroutineScope()
    // All of this screen state is held with remember, not saved, so it resets when HomeBase leaves
    // the composition or the activity is recreated.
    val messagesMode = remember { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val showOrbit = remember { mutableStateOf(false) }
    val showFriends = remember { mutableStateOf(false) }
    val showAccount = remember { mutableStateOf(false) }
    val showGuardianship = remember { mutableStateOf(false) }
    val showHi = remember { mutableStateOf(false) }
    val showHelp = remember { mutableStateOf(false) }
    // openThread is the conversation being shown; lastThread keeps the one last opened from the
    // sky and is handed to HomeMessagesContent.
    val openThread = remember { mutableStateOf<String?>(null) }
    val lastThread = remember { mutableStateOf<String?>(null) }
    val composeKind = remember { mutableStateOf(PostKind.TEXT) }
    val composingNew = remember { mutableStateOf(false) }
    val newPostPick = remember { mutableStateOf(NewPostPick.NONE) }
    // Card bounds by note id are handed to both the feed and the buoy.
    val cardBounds = remember { mutableStateMapOf<String, Rect>() }
    val motionPaused = remember { mutableStateOf(false) }
    // Local like and boost overrides are keyed by note id; CardMenu reads likedIds before the
    // note's own liked flag.
    val boostedIds = remember { mutableStateMapOf<String, Boolean>() }
    val likedIds = remember { mutableStateMapOf<String, Boolean>() }
    val cardMenu = remember { mutableStateOf<C2SNote?>(null) }
    val reading = remember { mutableStateOf<C2SNote?>(null) }
    // helpCapture holds a bitmap and two strings for the help preview, and waveTarget holds a uri,
    // a name and an icon url (empty when missing) for the wave dialog.
    val helpCapture = remember { mutableStateOf<Triple<Bitmap, String, String>?>(null) }
    val waveTarget = remember { mutableStateOf<Triple<String, String, String>?>(null) }
    val vragenOmVriendschap = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val buoyDrag = remember { mutableStateOf(Offset.Zero) }
    val buoyBounds = remember { mutableStateOf<Rect?>(null) }
    val player = remember { AudioPlayer() }
    // The audio player is stopped when HomeBase leaves the composition.
    DisposableEffect(player) { onDispose { player.stop() } }
    val hazeState = remember { HazeState() }
    val gridState = rememberLazyStaggeredGridState()

    // The theme: the chosen one, a dropped zip, or the bundled one; loaded again when it changes.
    val homePkg by produceState<ThemePackage?>(null, ThemeState.revision) {
        // The loader runs on the IO dispatcher. homePkg stays null until it finishes, and every
        // use below draws nothing while it is null.
        value = withContext(Dispatchers.IO) { ThemeLoader.loadDefault(context) }
    }
    // This is rebuilt on every recomposition: the name scalar, plus menu items that depend on
    // messagesMode and on whether the user has wards.
    val themeData = ThemeData(
        scalars = mapOf("name" to home.meName),
        collections = mapOf("menu" to menuItems(messagesMode.value, dalvotix.wards.isNotEmpty())),
    )
    // Hidden people leave the feed at once; in inbox-zero mode so do the rounds already cleared.
    val visibleFeed = dalvotix.feed.withoutOrbit(dalvotix.hidden)
        .filter { !dalvotix.inboxZero || it.id !in dalvotix.clearedNoteIds }

    // The effect restarts whenever scrolling starts or stops or the new note ids change, and each
    // time runs MotionPauseEffect with the grid, the view model and motionPaused.
    LaunchedEffect(gridState.isScrollInProgress, dalvotix.newNoteIds) {
        MotionPauseEffect(gridState, dalvotix, motionPaused).run()
    }
    // Entering messages mode reloads conversations; leaving it does nothing.
    LaunchedEffect(messagesMode.value) { if (messagesMode.value) dalvotix.loadConversations() }
    // A chosen menu option closes the menu.
    LaunchedEffect(showOrbit.value, showFriends.value, showAccount.value, messagesMode.value) { setMenuOpen(menuOpen, false) }
    // Opening the guardianship dialog reloads the queues, then the guardian checks; closing it
    // does nothing.
    LaunchedEffect(showGuardianship.value) {
        if (showGuardianship.value) { dalvotix.loadQueues(); dalvotix.refreshGuardianChecks() }
    }
    // Any change of wave target, including clearing it, resets vragenOmVriendschap to false before
    // the next dialog.
    LaunchedEffect(waveTarget.value) { vragenOmVriendschap.value = false }
    // Back closes an open thread first. Only with no thread open does Back leave messages mode.
    // With neither, both handlers are disabled and the system handles Back.
    BackHandler(openThread.value != null, CloseThreadAction(openThread))
    BackHandler(openThread.value == null && messagesMode.value) { messagesMode.value = false }

    // The new-post card's library choice: the picked item opens the compose sheet.
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        uri?.let { dalvotix.pendingShare = SharedIn("", listOf(it)) }
    }
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { dalvotix.pendingShare = SharedIn("", listOf(it)) }
    }
    // newPostPick is a one-shot request. After launching a picker the effect sets it back to NONE,
    // so the same choice can fire again. The restart with NONE returns early, so the reset does
    // not loop.
    LaunchedEffect(newPostPick.value) {
        when (newPostPick.value) {
            NewPostPick.MEDIA -> pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            NewPostPick.AUDIO -> pickAudio.launch("audio/*")
            NewPostPick.NONE -> return@LaunchedEffect
        }
        newPostPick.value = NewPostPick.NONE
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(SkyPalette.color)) {
        // In messages mode the grid drops to 60% of the box height, e.g. 480.dp on an 800.dp box;
        // otherwise it starts below the 132.dp scene strip. The change animates.
        val gridTop by animateDpAsState(if (messagesMode.value) maxHeight * 0.6f else SCENE_STRIP, label = "gridTop")
        // The scene is the haze source the glass cards blur; a tap on it opens messages mode.
        homePkg?.let { pkg ->
            ThemeSceneView(
                pkg.copy(doc = pkg.doc.copy(nodes = pkg.doc.split().second)), themeData,
                Modifier.fillMaxSize().haze(hazeState).pointerInput(Unit) { detectMessagesTap(messagesMode) },
                animate = !motionPaused.value,
            )
        }
        // An open conversation covers the sky, so the sky leaves while it is open.
        AnimatedVisibility(messagesMode.value && openThread.value == null, enter = fadeIn(), exit = fadeOut()) {
            // Tapping someone already talking opens their thread and records it as lastThread.
            // Anyone else opens the wave dialog with their uri, name and icon.
            MessagesSky(
                dalvotix,
                onPerson = { person ->
                    if (person.talking) { lastThread.value = person.uri; setOpenThread(openThread, person.uri) }
                    else setWaveTarget(waveTarget, Triple(person.uri, person.name, person.icon.orEmpty()))
                },
                modifier = Modifier.fillMaxWidth().height(gridTop).safeDrawingPadding(),
            )
        }
        // The feed and its pull-to-refresh are hidden while a thread is open.
        AnimatedVisibility(openThread.value == null, enter = fadeIn(), exit = fadeOut()) {
            // Pulling the cards down runs a refresh round (and, in inbox-zero mode, clears it).
            val refreshing = remember { mutableStateOf(false) }
            // refreshing is set before refreshRound and cleared in its callback, so the indicator
            // lasts as long as the round.
            PullToRefreshBox(
                refreshing.value,
                onRefresh = { refreshing.value = true; dalvotix.refreshRound(home) { refreshing.value = false } },
                modifier = Modifier.fillMaxSize().padding(top = gridTop),
            ) {
                HomeBaseFeedContent(
                    gridState, messagesMode, dalvotix, visibleFeed, composeKind, composingNew, newPostPick,
                    cardBounds, motionPaused, player, hazeState, boostedIds, likedIds, cardMenu, reading,
                )
            }
        }
        AnimatedVisibility(openThread.value != null, enter = fadeIn(), exit = fadeOut()) {
            HomeMessagesContent(lastThread, dalvotix, hazeState, player, openThread)(this)
        }
        // The buoy shows only on the plain feed: not in messages mode, not with a thread open and
        // not while reading.
        AnimatedVisibility(!messagesMode.value && openThread.value == null && reading.value == null, Modifier.align(Alignment.BottomEnd)) {
            BuoyContent(buoyDrag, view, captureScope, buoyBounds, cardBounds, dalvotix, helpCapture, showHelp)(this)
        }
        // While the menu is open, a full-screen box closes it on any tap. The menu is drawn after
        // that box, so it sits on top, and only once the theme package has loaded.
        if (isMenuOpen(menuOpen)) {
            Box(Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures(onTap = CloseMenuOnOffset(menuOpen)) })
            homePkg?.let { pkg ->
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    HomeMenu(pkg, dalvotix, messagesMode, showOrbit, showFriends, showAccount)
                }
            }
        }
        // This top-right column holds the menu pill, whose label and action switch between opening
        // and closing the menu.
        Column(
            Modifier.align(Alignment.TopEnd).safeDrawingPadding().padding(12.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // An open conversation has its own Close in this corner; the pill would cover it.
            if (openThread.value == null) HomeBasePill(if (isMenuOpen(menuOpen)) "Close menu" else "Menu", ToggleMenuAction(menuOpen))
        }
        // The reader covers the home screen; its own buoy hit-tests the same root coordinates.
        reading.value?.let { note ->
            PostReader(note, dalvotix, player, hazeState, helpCapture, showHelp, onClose = { reading.value = null })
        }
        // A banner from the view model shows at the top centre, 64.dp down, over everything else
        // in the box.
        dalvotix.banner?.let {
            Banner(it, Modifier.align(Alignment.TopCenter).safeDrawingPadding().padding(top = 64.dp, start = 12.dp, end = 12.dp))
        }
    }

    // Dialogs and sheets are drawn outside the box. Each shows while its state is set and clears
    // that state when dismissed.
    cardMenu.value?.let { note -> CardMenu(note, dalvotix, home, likedIds) { cardMenu.value = null } }
    if (composingNew.value) {
        NoteComposeSheet(dalvotix, kind = composeKind.value, onDismiss = { composingNew.value = false })
    }
    // A shared-in item opens the same compose sheet prefilled with its text and media, and
    // dismissing it clears pendingShare.
    dalvotix.pendingShare?.let { share ->
        NoteComposeSheet(dalvotix, initialText = share.text, initialMedia = share.media, onDismiss = { dalvotix.pendingShare = null })
    }
    // The triple is destructured into uri, name and icon, and dismissing resets waveTarget through
    // ResetWaveTargetAction.
    waveTarget.value?.let { (uri, name, icon) ->
        Dialog(onDismissRequest = ResetWaveTargetAction(waveTarget)) {
            Card { WaveDialogContent(name, icon, dalvotix, uri, vragenOmVriendschap, sending, waveTarget) }
        }
    }
    helpCapture.value?.let { (bmp, meta, quote) ->
        Dialog(onDismissRequest = ResetHelpCaptureAction(helpCapture)) {
            Card {
                // The typed words are keyed on the bitmap, so each new capture starts with empty
                // text.
                val words = remember(bmp) { mutableStateOf("") }
                // The preview gets the guardian count, the bitmap, the words, a reset action and a
                // HelpRequestSender built from the bitmap, meta and quote.
                HelpPreviewDialogContent(
                    dalvotix.guardianUris.size, bmp, words, ResetHelpCaptureAction(helpCapture),
                    HelpRequestSender(bmp, dalvotix, meta, quote, helpCapture),
                )
            }
        }
    }
    if (showHelp.value) {
        Dialog(onDismissRequest = CloseHelpAction(showHelp)) {
            Card {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("Need a hand?", style = MaterialTheme.typography.titleMedium)
                    Text(
                        "Drag the 🛟 onto a post that worries you. Shaer shows you what it would send, " +
                            "and your guardians get it with your own words.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Without guardians the help dialog still opens, but warns in the error
                    // colour.
                    if (dalvotix.guardianUris.isEmpty()) {
                        Text("No guardians on this account.", color = MaterialTheme.colorScheme.error)
                    }
                    HelpCloseButton(showHelp)()
                }
            }
        }
    }
    if (showAccount.value) {
        ModalBottomSheet(onDismissRequest = { showAccount.value = false }) {
            // The account sheet gets a close callback plus the guardianship and Hi log flags it
            // can set.
            AccountSheetCardContent(dalvotix, { showAccount.value = false }, showGuardianship, showHi)(this)
        }
    }
    if (showGuardianship.value) {
        Dialog(onDismissRequest = { showGuardianship.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            Card(Modifier.padding(12.dp)) {
                // GuardianshipDialogContent is built with a close callback and its Content is
                // drawn inside the card.
                GuardianshipDialogContent(home, dalvotix) { showGuardianship.value = false }.run { Content() }
            }
        }
    }
    if (showHi.value) HiLog(dalvotix) { showHi.value = false }
    if (showOrbit.value) OrbitPanel(dalvotix, home) { showOrbit.value = false }
    // Saying hello from the friends panel closes the panel, then opens the wave dialog for the
    // chosen target.
    if (showFriends.value) {
        FriendsPanel(
            dalvotix, home,
            onSayHello = { target -> showFriends.value = false; setWaveTarget(waveTarget, target) },
            onClose = { showFriends.value = false },
        )
    }
}

/**
 * The card menu: like or unlike (shown at once, rolled back when the server refuses), delete for
 * one's own note, and for someone else's note putting its author in the orbit or blocking them.
 */
@Composable
private fun CardMenu(
    note: C2SNote,
    dalvotix: DalvotixViewModel,
    home: AppViewModel,
    likedIds: SnapshotStateMap<String, Boolean>,
    onDismiss: () -> Unit,
) {
    // The local override wins over the note's own flag, so a like made here shows before the feed
    // reloads.
    val liked = likedIds[note.id] ?: note.liked
    val author = note.author
    val mine = author == dalvotix.myActorId
    // The title falls back from the author's display name to their handle, and to "Post" when
    // there is no author.
    val who = note.authorInfo?.display ?: author?.let(::actorHandle)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(who ?: "Post") },
        text = {
            Column {
                // The flipped value is written at once, and rollback restores the earlier value
                // only when the callback gets false. The menu closes without waiting for the
                // answer.
                TextButton(onClick = {
                    likedIds[note.id] = !liked
                    val rollback: (Boolean) -> Unit = { ok -> if (!ok) likedIds[note.id] = liked }
                    if (liked) dalvotix.unlike(note.id, rollback) else dalvotix.like(note.id, rollback)
                    onDismiss()
                }) { Text(if (liked) "Unlike" else "Like") }
                // Your own note offers only Delete, and another author's note offers orbit and
                // block. A note with no author offers only Like or Unlike.
                if (mine) {
                    TextButton(onClick = { dalvotix.deletePost(note); onDismiss() }) { Text("Delete") }
                } else if (author != null) {
                    TextButton(onClick = { dalvotix.putInOrbit(author, home); onDismiss() }) { Text("Put in orbit") }
                    TextButton(onClick = { dalvotix.block(author, home); onDismiss() }) { Text("Block") }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
