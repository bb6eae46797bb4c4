/*
 * Drives MainActivity's new-post sheet under Robolectric and checks what reaches the server
 * through the clients held by the SignedIn rule. That rule is chained outside the compose rule, so
 * the accounts exist before the activity starts. Tests open the sheet, drive the RichEditText in
 * its dialog directly, attach files by answering the picker or camera launch the app recorded,
 * post, and then read the sent note back. Files come in through hostFile as FileProvider content
 * Uris under cacheDir/camera, and Microphone fills a recorder's output on stop. ComposeGatedTest
 * checks that a shared picture is dropped once the account's images capability is off.
 */
package com.dalvotix.shaer

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import com.dalvotix.shaer.media.MediaLimits
import com.dalvotix.shaer.net.Visibility
import com.dalvotix.shaer.ui.RichEditText
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Files as the host's picker or camera hands them over: under cacheDir/camera/, behind the app's FileProvider. */
internal fun hostFile(name: String, bytes: ByteArray): Uri {
    val ctx = ApplicationProvider.getApplicationContext<Application>()
    // Each Robolectric test has its own data dir, but FileProvider caches the first one's roots in a static (a device
    // process has one), so the host starts each test's files with that cache empty.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    // parentFile!!.mkdirs() creates cacheDir/camera on first use, and writeBytes replaces any
    // earlier file of the same name.
    val f = File(ctx.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
    // The authority must match the app's provider declaration; getUriForFile throws
    // IllegalArgumentException for a file outside the provider's configured roots.
    return FileProvider.getUriForFile(ctx, "com.dalvotix.shaer.fileprovider", f)
}

/**
 * Encodes a blank w by h RGB image with ImageIO; the format names used here are bmp, png and jpg.
 * ImageIO.write returns false rather than throwing when it has no writer for a format, which would
 * leave the bytes empty.
 */
internal fun picture(format: String, w: Int = 40, h: Int = 30): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, it) }.toByteArray()

/** The device's microphone: what was recorded is in the output file when the recorder stops. */
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation override fun stop() {
        super.stop()
        // outputPath is the file the app gave the recorder. 5 shl 19 = 2,621,440 bytes, so every
        // recording is over the 2 MB server limit used in refusedFilesSayWhy.
        File(outputPath).writeBytes(ByteArray(5 shl 19)) // 2.5 MB
    }
}

/** Posting, attaching, the link preview and share-in, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [Microphone::class])
class ComposeTest {
    /**
     * Bob follows Alice before launch, which makes Bob a friend that the participants test can
     * choose.
     */
    private val signed = SignedIn("alice", "bob") { server.follow("bob", "alice") }
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * signed is the outer rule, so the accounts and server are ready before MainActivity launches
     * and are torn down after it.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    private fun editor(): RichEditText {
        var found: RichEditText? = null
        // The editor sits in a dialog window, so the lookup needs the dialog root. The check
        // lambda keeps the matched view so tests can call setText and setSelection on it directly.
        onView(isAssignableFrom(RichEditText::class.java)).inRoot(isDialog()).check { v, _ -> found = v as RichEditText }
        return found!!
    }

    private fun openNewPost() {
        app.waitForText("New post")
        app.onNodeWithText("New post").performClick()
        // Waiting for the Post button confirms the sheet opened.
        app.waitForText("Post")
    }

    private fun post() {
        app.onNodeWithText("Post").assertIsEnabled().performClick()
        // The Post button disappearing means the sheet has closed, which the tests take as the
        // send having finished.
        app.waitForNoText("Post")
    }

    /** Answers the picker or camera the app started, as the host would: [host] does its part first. */
    private fun answer(data: Uri? = null, host: (Intent) -> Unit = {}) {
        // Robolectric records launches for result instead of starting them. idleUntil lets the app
        // reach its launch first.
        val shadow = shadowOf(app.activity)
        app.idleUntil { shadow.peekNextStartedActivityForResult() != null }
        // Reading nextStartedActivityForResult takes that launch off the queue, so each answer
        // handles exactly one launch.
        val started = shadow.nextStartedActivityForResult.intent
        host(started)
        // The result carries data as its Uri. With data null, as in the camera case, the app must
        // read the file it named in EXTRA_OUTPUT.
        shadow.receiveResult(started, Activity.RESULT_OK, Intent().setData(data))
    }

    private fun pick(menuItem: String, file: Uri) {
        app.onAllNodesWithContentDescription("From library").onLast().performClick() // the sheet's, over the new-post card's
        app.onNodeWithText(menuItem).performClick()
        answer(file)
    }

    @Config(qualifiers = "h891dp") // wider, Robolectric hangs on the link dialog's text field (robolectric#8460)
    @Test fun aRichPostGoesOutAndShowsInTheFeed() {
        openNewPost()
        // An empty editor keeps Post disabled.
        app.onNodeWithText("Post").assertIsNotEnabled()
        val e = editor()
        e.setText("Hello bold world")
        // In "Hello bold world", 6..10 selects "bold", 11..16 selects "world" and 0..5 selects
        // "Hello". Each toolbar button formats the current selection.
        e.setSelection(6, 10); app.onNodeWithContentDescription("Bold").performClick()
        e.setSelection(11, 16); app.onNodeWithContentDescription("Italic").performClick()
        e.setSelection(0, 5); app.onNodeWithContentDescription("Link").performClick()
        app.onNodeWithText("https://").performTextReplacement("https://example.org/x")
        app.onNodeWithText("Insert").performClick()
        // Public visibility determines the recipients checked below: Alice's followers collection
        // plus the ActivityStreams Public address.
        app.onNodeWithText("Public").performClick()
        post()
        val sent = runBlocking { signed.clientOf("alice").outbox() }.single()
        // The serialised HTML must keep the three spans in text order, separated by single spaces.
        // sent.content is passed as the failure message, so a failure shows what was actually
        // sent.
        assertTrue(sent.content, sent.content.contains("<a href=\"https://example.org/x\">Hello</a> <b>bold</b> <i>world</i>"))
        assertEquals(listOf(signed.actor("alice") + "/followers", "https://www.w3.org/ns/activitystreams#Public"), sent.recipients)
        app.waitForText("Hello bold world")
    }

    @Test fun aParticipantsPostNeedsAChosenFriendAndReachesOnlyThem() {
        openNewPost()
        editor().setText("Just for you")
        app.onNodeWithText("Participants").performClick()
        // With Participants chosen and no friend picked, Post stays disabled.
        app.onNodeWithText("Post").assertIsNotEnabled()
        app.waitForText("Bob") // the friends to choose from load with the account
        app.onNodeWithText("Bob").performClick()
        post()
        // The note shows up in Bob's conversations, with Bob's actor as its only recipient and no
        // followers or Public address.
        val got = runBlocking { signed.clientOf("bob").conversations() }!!.single()
        assertTrue(got.content, got.content.contains("Just for you"))
        assertEquals(listOf(signed.actor("bob")), got.recipients)
    }

    @Test fun picturesAndAVoiceNoteAttachAndThePostCarriesThem() {
        val ctx = app.activity.application
        openNewPost()
        pick("Photo from library", hostFile("scan.bmp", picture("bmp")))
        app.waitForText("🖼 scan.jpg ✕") // not web-ready: made a JPEG before upload
        app.onNodeWithContentDescription("Make a photo").performClick()
        // No data Uri comes back here. The app must take the photo from the EXTRA_OUTPUT Uri it
        // gave the camera, whose last path segment names the file under cacheDir/camera.
        answer { camera -> // the camera writes its photo where the app asked
            val out = IntentCompat.getParcelableExtra(camera, MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            File(ctx.cacheDir, "camera/${out.lastPathSegment}").writeBytes(picture("jpg"))
        }
        app.waitForText("foto-", substring = true)
        recordAVoiceNote()
        app.waitForText("🎵 opname-", substring = true)
        editor().setText("Three things")
        post()
        val sent = runBlocking { signed.clientOf("alice").outbox() }.single()
        // Attachments keep the order they were added in: the converted BMP, the camera photo, then
        // the voice note as audio/mp4.
        assertEquals(listOf("image/jpeg", "image/jpeg", "audio/mp4"), sent.attachments.map { it.mediaType })
        assertTrue(sent.attachments[1].name!!.startsWith("foto-"))
    }

    private fun recordAVoiceNote() {
        // With RECORD_AUDIO already granted, the first tap leads straight to the Recording state.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.onNodeWithContentDescription("Voice note").performClick()
        app.waitForText("Recording", substring = true)
        app.onNodeWithContentDescription("Voice note").performClick() // stops and uploads
    }

    @Test fun refusedFilesSayWhy() {
        openNewPost()
        pick("Audio file", hostFile("notes.txt", "plain words".toByteArray()))
        app.waitForText("That has to be a picture, a sound or a film.")
        val huge = hostFile("huge.png", ByteArray(0))
        // setLength grows the empty file to one byte past MediaLimits.PICTURE without writing any
        // data, so the size check is reached without holding the bytes in memory.
        RandomAccessFile(File(app.activity.cacheDir, "camera/huge.png"), "rw").use { it.setLength(MediaLimits.PICTURE + 1) }
        pick("Photo from library", huge) // the provider reports its size: refused before any work
        app.waitForText("That file is too big (over 16 MB).")
        // 1L shl 20 = 1,048,576 bytes. The 3 shl 19 = 1,572,864-byte audio file below is over that
        // limit, and the message names the server's limit rather than the app's own.
        signed.server.uploadLimit = 1L shl 20
        pick("Audio file", hostFile("long.ogg", ByteArray(3 shl 19)))
        app.waitForText("That file is too big (the server takes up to 1 MB).")
        // At 2,097,152 bytes, the 2.5 MB recording from Microphone is still too big.
        signed.server.uploadLimit = 2L shl 20
        recordAVoiceNote()
        app.waitForText("That file is too big (the server takes up to 2 MB).")
        // No refused file leaves an attachment chip; chips start with 🎵 or 🖼.
        assertTrue(!app.has("🎵", substring = true) && !app.has("🖼", substring = true))
    }

    @Test fun aLinkInTheTextShowsItsCardBeforeSending() {
        // post returns the id of Bob's public note, used here as a link. The preview card shows
        // that note's words before anything is posted.
        val url = runBlocking { signed.clientOf("bob").post("Bob's card words", visibility = Visibility.PUBLIC) }!!
        openNewPost()
        editor().setText("See $url")
        app.waitForText("Bob's card words")
    }

    @Test fun sharedTextAndAPictureOpenTheSheetPrefilled() {
        app.waitForText("New post")
        val pic = hostFile("shared.png", picture("png"))
        // The share is delivered straight to onNewIntent, the way a share from another app reaches
        // an activity that is already running.
        app.activity.onNewIntent(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "Look at this").putExtra(Intent.EXTRA_STREAM, pic))
        // Unlike the BMP above, the PNG keeps its own name and type.
        app.waitForText("🖼 shared.png ✕")
        assertEquals("Look at this", editor().text.toString())
    }
}

/** Caps and ShareGate: a shared file of a kind switched off for the account is left out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h891dp")
class ComposeGatedTest {
    /**
     * Turns shaer:images off for Alice on the server before the app starts.
     */
    private val signed = SignedIn("alice") { server.setCapabilities("alice", mapOf("shaer:images" to false)) }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun aSharedFileOfAKindSwitchedOffIsLeftOut() {
        app.waitForText("New post")
        // The share is sent only once caps.images reads false in the view model, so the gate under
        // test is already in force; the wait allows up to 40 s.
        app.idleUntil(40_000) { !app.vm().caps.images } // caps come with the inbox
        app.activity.onNewIntent(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_TEXT, "Sunset").putExtra(Intent.EXTRA_STREAM, hostFile("sun.png", picture("png"))))
        app.waitForText("Your guardians have photos turned off for now, so that was left out. You can ask about it in Shaer.")
        // The refused picture leaves no attachment chip.
        assertTrue(!app.has("🖼", substring = true))
    }
}
