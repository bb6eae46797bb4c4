/*
 * Covers orbit and blocking. People in orbit have their notes and conversations hidden without
 * being blocked, and the orbit is kept in shared preferences under the signed-in actor's id.
 * OrbitTest drives this through the card menu, the friends panel and the orbit panel, checking
 * that hidden people leave at once and come back when released. It checks the view model, the
 * preferences and the server's blocked list. OrbitRulesTest calls the view model and the model
 * functions directly to check tile naming and sorting, that a group key is refused, note filtering
 * and conversation matching.
 */
package com.dalvotix.shaer

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.touchesOrbit
import com.dalvotix.shaer.model.withoutOrbit
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.Visibility
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Orbit is stored here as a set of actor ids keyed by the signed-in actor's id.
 */
private fun orbitPrefs() = ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("shaer_orbit", Context.MODE_PRIVATE)

/** Orbit and blocks from the card menu, the friends panel and the orbit panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OrbitTest {
    private val signed = SignedIn("alice", "bob", "carol", "erin") {
        server.addAccount("dave", "Dave Dark")
        server.follow("alice", "bob")
        server.follow("alice", "carol")
        runBlocking {
            clientOf("bob").post("Bob in the feed", visibility = Visibility.PUBLIC)
            clientOf("carol").post("Carol in the feed", visibility = Visibility.PUBLIC)
            clientOf("carol").message("Psst", null, actor("alice"), emptyList())
        }
        // commit writes at once, so the orbit already holds dave when the activity starts. dave
        // has no friendship, so his tile takes the profile name "Dave Dark".
        orbitPrefs().edit().putStringSet(actor("alice"), setOf(actor("dave"))).commit() // from an earlier run
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    private fun menu(item: String) {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText(item).performClick()
    }

    // The server's blocked list for alice lives under her actor id plus "/blocked".
    private fun blockedOnServer() = runBlocking { signed.clientOf("alice").blockedList(signed.actor("alice") + "/blocked") }

    @Test fun peoplePutInOrbitOrBlockedLeaveAtOnceAndComeBack() {
        val dalvotix = app.vm()
        val carol = signed.actor("carol")
        app.waitForText("Carol in the feed")
        app.waitForText("Bob in the feed")
        // Waits for carol's conversation so that its removal on blocking can be checked.
        app.idleUntil(20_000) { dalvotix.conversations.any { it.counterpart == carol } }

        app.onNode(hasContentDescription("Post menu") and hasAnyAncestor(hasText("Bob in the feed"))).performClick()
        app.onNodeWithText("Put in orbit").performClick()
        // Checked without waiting: putting bob in orbit hides his post at once.
        assertFalse(app.has("Bob in the feed"))

        // erin is blocked through the server rather than the app, and later reaches the view
        // model's blocked set by sync.
        runBlocking { signed.clientOf("alice").block(signed.actor("erin")) } // behind the app's back
        menu("Friends")
        app.waitForText("Connected")
        app.onAllNodesWithText("Block")[0].performScrollTo().performClick() // Carol's row comes first
        // Blocking removes carol's conversation at once.
        assertTrue(dalvotix.conversations.none { it.counterpart == carol })
        app.onNodeWithText("Close").performClick()
        assertFalse(app.has("Carol in the feed"))
        app.idleUntil(20_000) { blockedOnServer()?.contains(carol) == true }
        app.idleUntil(20_000) { dalvotix.blocked == setOf(carol, signed.actor("erin")) }

        menu("Orbit")
        app.waitForText("Dave Dark")
        assertTrue(app.has("Bob"))
        // A long press releases dave from orbit, leaving only bob in the stored set.
        app.onNodeWithText("Dave Dark").performTouchInput { longClick() }
        app.waitForNoText("Dave Dark")
        assertEquals(setOf(signed.actor("bob")), orbitPrefs().getStringSet(signed.actor("alice"), null))
        app.onAllNodesWithText("Unblock")[0].performClick() // Carol before erin
        app.idleUntil(20_000) { blockedOnServer() == listOf(signed.actor("erin")) }
        app.onNodeWithText("Close").performClick()
        app.waitForText("Carol in the feed")
        // carol's post returns, while bob, still in orbit, stays hidden.
        assertFalse(app.has("Bob in the feed"))
    }
}

/** The orbit rules: the orbit panel's tiles, putInOrbit, withoutOrbit and touchesOrbit. */
@RunWith(RobolectricTestRunner::class)
class OrbitRulesTest {
    private val h = "https://h/users/"

    @Test fun tilesAreNamedFromFriendsThenProfilesThenTheirAddressAndSortedByName() {
        val vm = DalvotixViewModel(ApplicationProvider.getApplicationContext())
        vm.friends = listOf(Friend(h + "zed", name = "Zed"), Friend(h + "amy", name = "amy the friend"))
        vm.hiddenProfiles = mapOf(h + "amy" to Friend(h + "amy", name = "Amy's profile"), h + "bea" to Friend(h + "bea", name = "bea"))
        // zed and amy take their friend names, bea takes its profile name, and Cy comes from its
        // address without the trailing slash.
        listOf(h + "zed", h + "amy", h + "bea", h + "Cy/").forEach { vm.putInOrbit(it, AppViewModel()) }
        vm.blocked = setOf(h + "bea")
        // The tiles sort without regard to case: by plain code order "Cy" and "Zed" would come
        // before "amy".
        assertEquals(listOf("amy the friend", "bea", "Cy", "Zed"), vm.orbitThings.map { it.name })
        assertEquals(listOf(h + "bea"), vm.blockedThings.map { it.id })
    }

    @Test fun putInOrbitTakesOnePersonButNoGroup() {
        val vm = DalvotixViewModel(ApplicationProvider.getApplicationContext())
        // A space-separated key names a group, so putInOrbit leaves the orbit empty.
        vm.putInOrbit("${h}a ${h}b", AppViewModel())
        assertTrue(vm.orbit.isEmpty())
        vm.putInOrbit(h + "a", AppViewModel())
        assertEquals(setOf(h + "a"), vm.orbit)
    }

    @Test fun withoutOrbitDropsOnlyNotesByOrbitedAuthors() {
        val notes = listOf(C2SNote("1", "", null, null, author = h + "a"), C2SNote("2", "", null, null, author = h + "b"),
            C2SNote("3", "", null, null))
        // With an empty orbit, the same list instance is returned unchanged.
        assertSame(notes, notes.withoutOrbit(emptySet()))
        // A note without an author is kept.
        assertEquals(listOf("2", "3"), notes.withoutOrbit(setOf(h + "a")).map { it.id })
    }

    @Test fun aConversationTouchesTheOrbitThroughAParticipantOrItsKey() {
        val group = "${h}a ${h}b"
        assertTrue(touchesOrbit(group, setOf(h + "b")))
        // A group also touches the orbit when its whole key is in it.
        assertTrue(touchesOrbit(group, setOf(group)))
        assertFalse(touchesOrbit(group, setOf(h + "c")))
    }
}
