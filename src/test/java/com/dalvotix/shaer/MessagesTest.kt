/*
 * Exercises the messages mode: a conversation list with unread counts, a sky of people without
 * conversations, and an open conversation whose history the view model pages and merges. Setup
 * sends messages through each account's client and keeps their server ids by text, so tests can
 * compare the view model's openHistory ids against them. Helpers open the mode, send in the open
 * conversation and wait until openHistory holds the sent text, and read a conversation head
 * straight from the server for the account named.
 */
package com.dalvotix.shaer

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.model.parseOutgoingFollows
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.queue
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

private typealias App = androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>


private fun App.openMessages() {
    onNodeWithText("Menu").performClick()
    onNodeWithText("Messages").performClick()
}

/** Types [text] into the open conversation and sends it. */
private fun App.send(text: String) {
    onNodeWithText("Message").performTextInput(text)
    onNodeWithText("Send").performClick()
    // Waiting until the view model holds the text means later server checks run after the send has
    // gone through.
    idleUntil { vm().openHistory.any { it.content.contains(text) } }
}

/** The head [name] sees of the conversation with [key] (as [name] names it), read from the server. */
private fun SignedIn.head(name: String, key: String): C2SNote? =
    runBlocking { clientOf(name).conversations() }?.firstOrNull { it.conversationKey == key }

/** Messages mode, conversations and the wave dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesTest {
    /**
     * Maps each message's text to the id the server returned for it.
     */
    private val ids = mutableMapOf<String, String>()
    private val signed = SignedIn("alice", "bob", "carol", "dave", "erin", "frank", "gus") {
        val alice = actor("alice")
        // to may hold several actor ids separated by spaces, which makes a group conversation.
        fun say(who: String, text: String, to: String = alice) {
            ids[text] = runBlocking { clientOf(who).message(text, null, to, emptyList()) }!!
        }
        say("bob", "First from Bob")
        // Reading up to the first message leaves "Second from Bob" and "Third from Bob" unread,
        // which gives the count of 2 checked below. Alice's own answer does not count.
        runBlocking { clientOf("alice").markConversationRead(ids.getValue("First from Bob")) }
        say("bob", "Second from Bob")
        say("alice", "Alice answers", actor("bob"))
        say("bob", "Third from Bob")
        say("bob", "Group hello", "$alice ${actor("carol")}")
        say("carol", "Carol here", "$alice ${actor("bob")}")
        say("dave", "👋")
        // erin, frank and gus follow alice but have no conversation with her, so they can only be
        // waved at or followed.
        listOf("erin", "frank", "gus").forEach { server.follow(it, "alice") }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    /** Texts inside a scrolling list (the open conversation), not the sky around it. */
    private fun inList(text: String): SemanticsMatcher = hasText(text) and hasAnyAncestor(hasScrollToIndexAction())

    @Test fun messagesModeOpensAConversationAtItsFirstUnreadMarksItReadAndSends() {
        app.openMessages()
        app.waitForText("Bob")
        app.onNode(hasText("Bob") and hasText("2")).assertExists() // Bob's unread count
        app.onNodeWithText("Bob").performClick()
        app.waitForText("Third from Bob")
        app.waitForNoText("Frank") // the sky leaves while a conversation is open
        val vm = app.vm()
        // The history keeps server order, with alice's own answer between bob's messages.
        assertEquals(listOf("First from Bob", "Second from Bob", "Alice answers", "Third from Bob").map(ids::getValue), vm.openHistory.map { it.id })
        assertEquals(ids["Second from Bob"], vm.openFirstUnreadId)
        app.onNodeWithText("Unread").assertExists()
        // Opening the conversation marks it read on the server too.
        app.idleUntil { signed.head("alice", signed.actor("bob"))?.unread == 0 }

        app.send("Hello Bob")
        val got = signed.head("bob", signed.actor("alice"))!!
        assertTrue(got.content.contains("Hello Bob"))
        // A reply points at the conversation's last message.
        assertEquals(ids["Third from Bob"], got.inReplyTo)

        app.onNodeWithText("Close").performClick()
        app.waitForNoText("Hello Bob")
        app.onNode(hasScrollToIndexAction()).performTouchInput { click(percentOffset(0.9f, 0.9f)) }
        app.waitForNoText("Frank")
    }

    @Test fun someoneWithoutAConversationIsWavedAtOrAskedToFollow() {
        app.openMessages()
        app.waitForText("Erin")
        app.onNodeWithText("Erin").performClick()
        app.onNodeWithText("👋 Wave").performClick()
        app.waitForNoText("Say hello to Erin?")
        val wave = signed.head("erin", signed.actor("alice"))!!
        assertTrue(wave.unreadWave)

        app.onNodeWithText("Frank").performClick()
        app.onNodeWithText("Follow").performClick()
        app.waitForText("Then Frank sees that you follow them.")
        app.onNodeWithText("Yes, follow").performClick()
        app.waitForNoText("Say hello to Frank?")
        assertTrue(runBlocking { signed.clientOf("alice").following() }.any { it.uri == signed.actor("frank") })

        // When the guardians gate following, the question is theirs (the change comes with the next inbox news).
        signed.server.setCapabilities("alice", mapOf("shaer:following" to false))
        runBlocking { signed.clientOf("bob").message("Still there?", null, signed.actor("alice"), emptyList()) }
        app.idleUntil(40_000) { !app.vm().caps.following }
        app.onNodeWithText("Gus").performClick()
        app.onNodeWithText("Ask to follow").performClick()
        app.onNodeWithText("Your guardians decide this one. They will get the question.").assertExists()
        // dave becomes the guardian who receives the question before alice asks.
        signed.server.setGuardians("alice", "dave")
        app.onNodeWithText("Ask my guardians").performClick()
        app.waitForNoText("Say hello to Gus?")
        val dave = signed.clientOf("dave")
        // dave's outgoing-follows queue holds exactly this request; approving it makes alice
        // follow gus.
        runBlocking { dave.approveOutgoingFollow(parseOutgoingFollows(dave.queue("${signed.actor("dave")}/queues/outgoingFollows")).single().id) }
        assertTrue(runBlocking { signed.clientOf("alice").following() }.any { it.uri == signed.actor("gus") })
    }

    @Test fun theSceneStripOpensMessagesAndAGroupNamesItsSpeakers() {
        app.onNodeWithText("Menu").performClick()
        app.waitForText("Messages")
        app.onNodeWithText("Close menu").performClick()
        // This tap lands on the scene strip, which opens messages.
        app.onRoot().performTouchInput { click(Offset(100.dp.toPx(), 60.dp.toPx())) }
        app.waitForText(", Carol", substring = true) // the members: "bob, Carol" (no note of Bob's in that head)
        app.onNode(hasText("Dave") and hasText("👋")).assertExists() // Dave's unread wave
        app.onNode(hasText(", Carol", substring = true)).performClick()
        app.waitForText("Carol here")
        app.onNode(inList("Bob"), useUnmergedTree = true).assertExists()
        app.onNode(inList("Carol"), useUnmergedTree = true).assertExists()

        app.send("Hi both")
        // Each participant files the group message under the other two actor ids, in this order.
        assertTrue(signed.head("carol", "${signed.actor("alice")} ${signed.actor("bob")}")!!.content.contains("Hi both"))
        assertTrue(signed.head("bob", "${signed.actor("alice")} ${signed.actor("carol")}")!!.content.contains("Hi both"))
    }
}

/** Older pages of a long conversation, and a message sent after them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MessagesPagingTest {
    /**
     * Holds the 65 message ids in send order.
     */
    private val ids = mutableListOf<String>()
    private val signed = SignedIn("alice", "bob") {
        val bob = clientOf("bob")
        runBlocking {
            (1..65).forEach { ids += bob.message("m$it", null, actor("alice"), emptyList())!! }
            // Reading up to the last message makes the conversation open at its end.
            clientOf("alice").markConversationRead(ids.last())
        }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun olderPagesComeOnScrollingUpAndASentMessageMergesWithoutReset() {
        app.openMessages()
        app.waitForText("Bob")
        app.onNodeWithText("Bob").performClick()
        app.waitForText("m65")
        val vm = app.vm()
        // The first load brings the newest 60, so m1 is not yet shown.
        assertEquals(60, vm.openHistory.size)
        assertFalse(app.has("m1"))
        val list = app.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(0)
        // Scrolling to the top loads the remaining 5 messages.
        app.idleUntil { vm.openHistory.size == 65 }
        list.performScrollToIndex(0)
        app.waitForText("m1")

        app.send("Reply")
        // After the send, all 65 earlier ids are still there in order, so the new message was
        // merged in rather than reloading the first page. A null openHistoryMore means no older
        // page is left.
        assertEquals(ids, vm.openHistory.dropLast(1).map { it.id })
        assertNull(vm.openHistoryMore)
    }
}
