/*
 * Tests the post reader: opening a feed card, liking, boosting and replying inside its thread,
 * closing it again, and telling a source that will not share apart from a failed read. Each
 * SignedIn setup block builds its server state before MainActivity launches and stores the ids it
 * creates in lateinit fields for the test body. Likes are checked twice, on screen at once and on
 * the server later through signed.clientOf("alice"). The pure rules behind the thread are tested
 * without an activity: replyChain's stopping cases and parentFor's choice of parent.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.onView
import androidx.test.espresso.action.ViewActions.replaceText
import androidx.test.espresso.matcher.RootMatchers.isDialog
import androidx.test.espresso.matcher.ViewMatchers.isAssignableFrom
import com.dalvotix.shaer.model.replyChain
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.SeenStore
import com.dalvotix.shaer.net.Visibility
import com.dalvotix.shaer.ui.RichEditText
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
import org.robolectric.annotation.Config

/** The post reader, from a card in the feed, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReaderTest {
    /**
     * Filled in by the setup block below, which runs inside the SignedIn rule before the test
     * body.
     */
    private lateinit var question: String
    private lateinit var answer: String
    private lateinit var doomed: String
    private val signed = SignedIn("alice", "bob", "carol", "dave") {
        server.follow("alice", "bob")
        // Alice starts with an empty seen list, so bob's question arrives as new; the test asserts
        // this before opening it.
        SeenStore(ApplicationProvider.getApplicationContext<Application>()).save(emptyList(), actor("alice"))
        runBlocking {
            question = clientOf("bob").post("Who knows the way?", visibility = Visibility.PUBLIC)!!
            answer = clientOf("carol").post("Carol knows it", question, Visibility.PUBLIC)!!
            doomed = clientOf("carol").post("Carol takes it back", question, Visibility.PUBLIC)!!
            // Dave's reply is kept out of view because alice blocks him next; the reader then
            // reports one hidden reply.
            clientOf("dave").post("Dave shouts", question, Visibility.PUBLIC)
            clientOf("alice").block(actor("dave"))
        }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    /**
     * No Like buttons show outside the reader, so a count of zero means it has closed.
     */
    private fun likes() = app.onAllNodesWithText("Like").fetchSemanticsNodes().size
    /**
     * Reads the thread from the server as alice, to compare with what the screen claims.
     */
    private fun serverThread() = runBlocking { signed.clientOf("alice").thread(question)!!.notes }

    @Test fun aCardOpensItsThreadToLikeBoostAndReplyThenCloses() {
        app.waitForText("Who knows the way?")
        assertTrue(question in app.vm().newNoteIds)
        app.onNodeWithText("Who knows the way?").performClick()
        assertFalse("opening marks the arrival seen", question in app.vm().newNoteIds)
        app.waitForText("Carol takes it back")
        assertTrue(app.has("1 reply hidden"))
        assertFalse(app.has("Dave shouts"))

        // Index 0 is the question's Like, so index 1 is Carol's first reply, the one checked on
        // the server below.
        app.onAllNodesWithText("Like")[1].performClick()
        app.onNode(hasContentDescription("Boost") and hasAnyAncestor(hasText("Carol knows it"))).performClick()
        // The Unlike label counts at once, without waiting for the server; the server is then
        // polled for up to 20 seconds.
        assertEquals("shown at once", 1, app.onAllNodesWithText("Unlike").fetchSemanticsNodes().size)
        app.onNode(hasContentDescription("Unboost") and hasAnyAncestor(hasText("Carol knows it"))).assertExists()
        app.idleUntil(20_000) { serverThread().first { it.id == answer }.let { it.liked && it.boosted } }

        // Deleted on the server before alice likes it, so that like must be refused.
        runBlocking { signed.clientOf("carol").deleteNote(doomed) }
        app.onAllNodesWithText("Like")[1].performScrollTo().performClick() // Carol's first reply says Unlike now
        app.waitForText("no such note", substring = true)
        // Still only one Unlike, so the optimistic like on the deleted note was undone after the
        // refusal.
        assertEquals("a refused like is rolled back", 1, app.onAllNodesWithText("Unlike").fetchSemanticsNodes().size)

        // The Reply at index 1 belongs to Carol's first reply, as the inReplyTo check below
        // confirms.
        app.onAllNodesWithText("Reply")[1].performScrollTo().performClick()
        app.waitForText("Reply to", substring = true)
        // The reply editor is a RichEditText view inside a dialog, so its text is set through
        // Espresso rather than Compose.
        onView(isAssignableFrom(RichEditText::class.java)).inRoot(isDialog()).perform(replaceText("Alice follows Carol"))
        // The dialog's own Reply button is the last node with that text.
        app.onAllNodesWithText("Reply").onLast().performClick()
        app.waitForText("Alice follows Carol")
        assertEquals(answer, serverThread().first { it.content.contains("Alice follows Carol") }.inReplyTo)

        app.onNodeWithContentDescription("Close").performClick()
        app.idleUntil { likes() == 0 }
        app.onNodeWithText("Who knows the way?").assertExists()
    }
}

/** Why a thread has no replies: a 404 `not shared by source` versus any other failure (ThreadRead). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ReaderNoThreadTest {
    private lateinit var gone: String
    /**
     * One friends-only note and one public note, which is deleted during the test.
     */
    private val signed = SignedIn("alice", "bob") {
        server.follow("alice", "bob")
        runBlocking {
            clientOf("bob").post("For friends only", visibility = Visibility.FRIENDS)
            gone = clientOf("bob").post("Soon gone", visibility = Visibility.PUBLIC)!!
        }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun notSharedBySourceIsToldApartFromAFailedRead() {
        app.waitForText("For friends only")
        app.waitForText("Soon gone")
        app.vm().stopLive() // the feed stays as it is
        runBlocking {
            // After the unfollow, the friends-only note is no longer shared with alice. The
            // deleted note's thread fails for a different reason. Each should produce its own
            // message.
            signed.clientOf("alice").unfollow(signed.actor("bob"))
            signed.clientOf("bob").deleteNote(gone)
        }
        app.onNodeWithText("For friends only").performClick()
        app.waitForText("Not shared by its source.")
        assertFalse(app.has("Couldn't load the replies."))
        app.onNodeWithContentDescription("Close").performClick()
        app.onNodeWithText("Soon gone").performClick()
        app.waitForText("Couldn't load the replies.")
        assertFalse(app.has("Not shared by its source."))
    }
}

/** The rules the reader and conversations rest on: replyChain and parentFor. */
class ReaderRulesTest {
    /**
     * Only the id and parent are set; the other fields are irrelevant here.
     */
    private fun note(id: String, parent: String?) = C2SNote(id, id, null, null, inReplyTo = parent)

    @Test fun replyChainStopsAtCyclesMissingParentsAndItsCap() = runBlocking {
        // a's parent is c, b's is a and c's is b, a loop. Walking up from c reaches b, then a,
        // then c again, where it stops, and returns the notes root first as a, b, c.
        val cycle = mapOf("a" to note("a", "c"), "b" to note("b", "a"), "c" to note("c", "b"))
        assertEquals(listOf("a", "b", "c"), replyChain(cycle.getValue("c")) { cycle[it] }.map { it.id })
        val gap = note("d", "missing")
        // A parent the lookup cannot find ends the chain at the note itself.
        assertEquals(listOf("d"), replyChain(gap) { null }.map { it.id })
        val long = (0..29).associate { "n$it" to note("n$it", if (it > 0) "n${it - 1}" else null) }
        // n0 through n29 form one line; with limit 20, the 20 nearest to n29 are kept, n10 to n29,
        // in root-first order.
        val capped = replyChain(long.getValue("n29"), limit = 20) { long[it] }
        assertEquals((10..29).map { "n$it" }, capped.map { it.id })
    }

    /**
     * When the first two arguments match, a non-null fourth wins over the third. When they differ,
     * or the first is null, there is no parent.
     */
    @Test fun parentForPrefersTheReplyTargetThenTheOpenThreadsLatest() {
        assertEquals("target", DalvotixViewModel.parentFor("bob", "bob", "latest", "target"))
        assertEquals("latest", DalvotixViewModel.parentFor("bob", "bob", "latest", null))
        assertNull(DalvotixViewModel.parentFor("carol", "bob", "latest", null))
        assertNull(DalvotixViewModel.parentFor(null, "bob", null, null))
    }
}
