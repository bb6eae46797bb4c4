/*
 * Home-screen tests built on OnHome, which signs Alice in as a follower of Bob and lets each
 * subclass seed the server through prepare before MainActivity starts. Its helpers post as a user,
 * find a button inside the card showing some text, read a note as the server serves it to Alice,
 * wait for the account's follows, and run a pull-to-refresh round to its end. Each class covers
 * one area: feed order and arrival marks, live updates and their retry pauses, the 300-note
 * window, inbox zero, card actions and audio playback. Tests watch the UI through text waits and
 * the view model through vm, and change server state mid-test through clients of signed.
 */
package com.dalvotix.shaer

import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.inboxWaiting
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Alice, who follows Bob, on her home screen; [prepare] sets up the server before the app starts. */
@Config(qualifiers = "w411dp-h891dp")
abstract class OnHome {
    /**
     * Runs inside the SignedIn setup lambda, after Alice follows Bob. Subclasses override it to
     * post notes and to fill lateinit fields that their tests read later.
     */
    open fun SignedIn.prepare() {}
    val signed = SignedIn("alice", "bob") { server.follow("alice", "bob"); prepare() }
    val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)
    val vm get() = app.vm()
    val home get() = ViewModelProvider(app.activity)[AppViewModel::class.java]
    /**
     * lazy defers building the client until first use, after the rule has set up the server,
     * instead of at construction time.
     */
    private val alice by lazy { signed.clientOf("alice") }

    /** [name] posts [text] to their followers; answers the note's id. */
    fun SignedIn.say(name: String, text: String): String = runBlocking { clientOf(name).post(text)!! }
    /** The button [desc] on the card that reads [text]. */
    fun card(text: String, desc: String) = app.onNode(hasContentDescription(desc) and hasAnyAncestor(hasText(text)))
    /** Bob's note [id] as the server shows it to Alice. */
    fun served(id: String): C2SNote = runBlocking { alice.inboxWaiting(null, 0) }.notes.first { it.id == id }
    /** Waits for [text] and for the restored session's account (its follows) to load. */
    fun settled(text: String) {
        app.waitForText(text)
        // The follows load after the first text appears. Alice follows Bob, so followingUris is
        // non-empty once they are in.
        app.idleUntil(20_000) { vm.followingUris.isNotEmpty() }
    }
    /** A refresh round, as the user pulls the cards down; done when its spinner goes. */
    fun refreshRound() {
        // Swiping from the top to the bottom of the scrollable list triggers pull-to-refresh.
        app.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top, endY = bottom) }
        // The round counts as done when no indeterminate progress indicator is left, searched in
        // the unmerged tree because of the true argument.
        app.waitUntil(30_000) { app.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate), true).fetchSemanticsNodes().isEmpty() }
    }
    fun openAccount() {
        app.onNodeWithText("Menu").performClick()
        app.waitUntil { app.onAllNodesWithText("Account").fetchSemanticsNodes().isNotEmpty() } // the menu's chip, clickable
        app.onNodeWithText("Account").performClick()
    }
}

/** The home feed. */
@RunWith(RobolectricTestRunner::class)
class FeedTest : OnHome() {
    lateinit var order: List<String>
    /**
     * Posts in the order early, mine, late, so the expected feed, newest first, is late, mine,
     * early. Alice then boosts early, so it arrives through both her outbox and her inbox, yet
     * must appear only once, last.
     */
    override fun SignedIn.prepare() {
        val early = say("bob", "Bob early")
        val mine = say("alice", "Mine between")
        order = listOf(say("bob", "Bob late"), mine, early)
        runBlocking { clientOf("alice").boost(early) } // now in both legs: Alice's outbox and her inbox
    }

    @Test fun ownAndIncomingNotesMergeNewestFirstAndArrivalsShowUntilSeen() {
        app.waitForText("Mine between")
        app.waitForText("Bob early")
        // Comparing the id lists also proves the boosted note is not duplicated.
        assertEquals(order, vm.feed.map { it.id })

        val fresh = signed.say("bob", "Just in")
        app.waitForText("Just in")
        // A live arrival is marked new: its id is the only one in newNoteIds.
        assertEquals(setOf(fresh), vm.newNoteIds)
        // Moving the compose clock forward 6 s lets the new mark expire, and idleUntil waits for
        // the view model to clear it.
        app.mainClock.advanceTimeBy(6_000)
        app.idleUntil { vm.newNoteIds.isEmpty() }

        // With shaer:compose off, the next refresh hides New post. No notes came in that round,
        // hence the empty-round message.
        signed.server.setCapabilities("alice", mapOf("shaer:compose" to false))
        refreshRound()
        app.waitForText("Nothing new found — enjoy your day!")
        app.waitForNoText("New post")
    }
}

/** Live updates, and what the live loop does when the server stops taking it. */
@RunWith(RobolectricTestRunner::class)
class LiveTest : OnHome() {
    lateinit var boosted: String
    override fun SignedIn.prepare() {
        say("bob", "Before")
        boosted = say("bob", "Boosted")
        runBlocking { clientOf("alice").boost(boosted) } // in both legs
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    /** How long until the main thread's next timed task (here the live loop's pause); not positive when none. */
    private fun pause() = looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()

    @Test fun notesPostedAndDeletedWhileTheAppWaitsComeAndGo() {
        app.waitForText("Before")
        val id = signed.say("bob", "While you wait")
        app.waitForText("While you wait")
        runBlocking { signed.clientOf("bob").deleteNote(id) }
        app.waitForNoText("While you wait")
        // The boosted note goes too, although it was also in Alice's outbox as her boost.
        runBlocking { signed.clientOf("bob").deleteNote(boosted) }
        app.waitForNoText("Boosted")
        app.onNodeWithText("Before").assertExists()
    }

    @Test fun aTokenRevokedWhileWaitingAsksForSignInAgain() {
        settled("Before")
        // Once the tokens are revoked, the live loop moves the phase to NeedsSignIn and Alice's
        // stored token is removed; both are asserted below.
        signed.server.revokeTokens("alice")
        app.idleUntil(20_000) { vm.phase is DalvotixViewModel.Phase.NeedsSignIn }
        assertNull(KeystoreTokenStore(app.activity).loadToken(signed.actor("alice")))
        openAccount()
        app.waitForText("Sign in")
    }

    @Test fun aServerThatStopsAnsweringIsRetriedWithGrowingPausesAndTheFeedStays() {
        settled("Before")
        // The activity is paused around close, so the loop resumes against a server that no longer
        // answers.
        app.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        signed.server.close()
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Each of the eight rounds idles the main looper until a timed task is pending, records
        // its delay, then moves the clock by that delay. The retry fires and schedules the next
        // pause.
        val pauses = List(8) {
            var next = 0L
            app.waitUntil(5_000) { looper.idle(); next = pause(); next > 0 }
            next.also { looper.idleFor(Duration.ofMillis(it)) }
        }
        // The pause doubles from 1 s and is capped at 60 s: 1, 2, 4, 8, 16, 32, then 64 is cut to
        // 60 and stays there.
        assertEquals(listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 32_000, 60_000, 60_000), pauses)

        // A manual refresh fails as well, but the loaded cards remain.
        refreshRound()
        app.waitForText("Couldn't refresh just now — everything you had is still here.", substring = true)
        app.onNodeWithText("Before").assertExists()
    }
}

/** A live change merges into a window of the newest 300 incoming notes. */
@RunWith(RobolectricTestRunner::class)
class LiveWindowTest : OnHome() {
    lateinit var oldest: String
    override fun SignedIn.prepare() {
        val bob = clientOf("bob")
        // Posts Note 1 through Note 300 in order; first() is Note 1, the oldest.
        oldest = runBlocking { (1..300).map { bob.post("Note $it")!! } }.first()
    }

    @Test fun theNewestIncomingNoteDropsTheOldestPast300() {
        app.idleUntil(30_000) { vm.feed.size == 300 }
        // Newest first, so the oldest note sits last.
        assertEquals(oldest, vm.feed.last().id)
        val newest = signed.say("bob", "Note 301")
        // Note 301 goes to the top, and the window stays at 300 by dropping Note 1.
        app.idleUntil(20_000) { vm.feed.firstOrNull()?.id == newest }
        assertEquals(300, vm.feed.size)
        assertFalse(vm.feed.any { it.id == oldest })
    }
}

/** Inbox zero. */
@RunWith(RobolectricTestRunner::class)
class InboxZeroTest : OnHome() {
    override fun SignedIn.prepare() { say("bob", "Old news"); say("alice", "My note") }

    /**
     * Inbox zero is toggled on the account screen and saved with Done, so a second call switches
     * it off again.
     */
    private fun switchInboxZero() {
        openAccount()
        app.onNodeWithText("Inbox zero").performScrollTo().performClick()
        app.onNodeWithText("Done").performScrollTo().performClick()
    }

    @Test fun roundsClearWhatWasSeenKeepItClearedAndComeBackWhenSwitchedOff() {
        app.waitForText("Old news")
        app.waitForText("My note")
        switchInboxZero()
        signed.say("bob", "Fresh news")
        app.waitForText("Fresh news")
        // The first round after switching on clears everything seen before it, Alice's own note
        // included. Fresh news arrived in that round, so it outlasts it and is cleared by the
        // next.
        refreshRound()
        app.waitForNoText("Old news")
        app.waitForNoText("My note")
        app.onNodeWithText("Fresh news").assertExists() // arrived this round: it stays until the next
        refreshRound()
        app.waitForNoText("Fresh news")

        // A new view model that loads Alice's saved setting shows that both the flag and the
        // cleared ids are stored beyond the running instance.
        val restarted = DalvotixViewModel(app.activity.application).apply { loadInboxZero(signed.actor("alice")) }
        assertTrue(restarted.inboxZero)
        // The saved cleared set equals the ids of the whole feed the running view model holds.
        assertEquals(vm.feed.map { it.id }.toSet(), restarted.clearedNoteIds)

        // Switching off brings all three notes back.
        switchInboxZero()
        app.waitForText("Old news")
        app.waitForText("Fresh news")
        app.waitForText("My note")
    }
}

/** Card actions. */
@RunWith(RobolectricTestRunner::class)
class CardActionsTest : OnHome() {
    lateinit var bobs: String
    lateinit var mine: String
    override fun SignedIn.prepare() { bobs = say("bob", "Bob's note"); mine = say("alice", "My note") }

    /** With live updates stopped, what the card shows comes from the card alone. */
    private fun ready() { app.waitForText("My note"); app.waitForText("Bob's note"); app.runOnUiThread { vm.stopLive() } }
    private fun menu(choice: String) {
        card("Bob's note", "Post menu").performClick()
        app.onNodeWithText(choice).performClick()
    }

    @Test fun boostAndLikeShowOnTheCardAtOnceAndReachTheServer() {
        ready()
        card("Bob's note", "Boost").performClick()
        // The card flips to Unboost at once, before the server confirms; idleUntil then polls the
        // server's view of the note.
        card("Bob's note", "Unboost").assertExists()
        app.idleUntil { served(bobs).boosted }
        card("Bob's note", "Unboost").performClick()
        card("Bob's note", "Boost").assertExists()
        app.idleUntil { !served(bobs).boosted }

        menu("Like")
        // ♥ marks a liked note on the card.
        app.onNodeWithText("♥").assertExists()
        app.idleUntil { served(bobs).liked }
        menu("Unlike")
        app.onNodeWithText("♥").assertDoesNotExist()
        app.idleUntil { !served(bobs).liked }
    }

    @Test fun whatTheServerRefusesIsRolledBack() {
        ready()
        // Live updates are stopped, so Bob's card stays on screen after the server deletes the
        // note, and both actions target a note the server no longer has.
        runBlocking { signed.clientOf("bob").deleteNote(bobs) }
        card("Bob's note", "Boost").performClick()
        app.waitForText("no such note", substring = true)
        // The boost shown on the card is rolled back to Boost.
        card("Bob's note", "Boost").assertExists()

        // Clearing the banner first makes the next wait see the Like error rather than the earlier
        // one.
        app.runOnUiThread { vm.clearBanner() }
        menu("Like")
        app.waitForText("no such note", substring = true)
        app.onNodeWithText("♥").assertDoesNotExist()
    }

    @Test fun anOwnNoteDeletedFromItsMenuStaysGone() {
        app.waitForText("My note")
        card("My note", "Post menu").performClick()
        app.onNodeWithText("Delete").performClick()
        app.waitForNoText("My note")
        signed.say("bob", "Later") // a live change publishes the feed again
        app.waitForText("Later")
        app.onNodeWithText("My note").assertDoesNotExist()
        // The note is gone from Alice's outbox on the server as well.
        assertTrue(runBlocking { signed.clientOf("alice").outbox() }.none { it.id == mine })
    }
}

/** Audio attachments. */
@RunWith(RobolectricTestRunner::class)
class AudioTest : OnHome() {
    lateinit var urls: List<String>
    override fun SignedIn.prepare() {
        val bob = clientOf("bob")
        // Each song is a 256-byte upload attached to its own post. The media url from the upload
        // answer is kept so the player shadow can be given data for it.
        urls = listOf("one", "two").map { name ->
            runBlocking {
                val file = bob.uploadMedia(ByteArray(256), "$name.mp3", "audio/mpeg")!!
                bob.post("Song $name", attachments = listOf(file))
                file.getString("url")
            }
        }
    }

    @Test fun oneTrackPlaysAtATimeAndItsCardShowsIt() {
        // MediaInfo(60_000, 0) gives each url a 60,000 ms duration and no preparation delay.
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(60_000, 0)) }
        app.waitForText("Song two")
        card("Song one", "Play").performClick()
        app.waitForText("♪ one.mp3")
        // Starting the second track stops the first: only one ♪ label remains, and Song one shows
        // Play again.
        card("Song two", "Play").performClick()
        app.waitForText("♪ two.mp3")
        app.onNodeWithText("♪ one.mp3").assertDoesNotExist()
        card("Song one", "Play").assertExists()

        card("Song two", "Pause").performClick()
        app.waitForNoText("♪ two.mp3")
        card("Song two", "Play").assertExists()

        // A stream that fails leaves the player stopped, so the next tap does not claim it plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(urls[0]), IOException("gone"))
        // Two taps: after the first one fails, the second must still not show one.mp3 as playing.
        repeat(2) { card("Song one", "Play").performClick() }
        app.onNodeWithText("♪ one.mp3").assertDoesNotExist()
    }
}
