/*
 * Tests the friends panel in MainActivity with five accounts, where Alice follows Bob and Carol
 * follows Alice before launch. find opens the panel from the menu, searches for a name by its
 * server handle, and waits for the capitalised display name; the tests then act on index 0 of each
 * button list, which is the found person's row. Server state is checked through Alice's client,
 * and in the guardian case Gina acts on her outgoing-follows queue.
 */
package com.dalvotix.shaer

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalvotix.shaer.model.parseOutgoingFollows
import com.dalvotix.shaer.net.queue
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The friends panel, finding a person by handle, following with its outcome, saying hello. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class FriendsTest {
    private val signed = SignedIn("alice", "bob", "carol", "dave", "gina") {
        server.follow("alice", "bob")
        server.follow("carol", "alice")
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    private fun follows(target: String) =
        runBlocking { signed.clientOf("alice").following() }.any { it.uri == signed.actor(target) }

    /** Opens the panel and finds [name] by handle; the found person's row comes first. */
    private fun find(name: String) {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Friends").performClick()
        app.onNodeWithText("Handle").performTextInput(signed.server.handle(name))
        app.onNodeWithText("Find").performClick()
        // The display name is the user name with its first letter upper-cased, as in Dave.
        app.waitForText(name.replaceFirstChar { it.uppercase() })
    }

    @Test fun friendsAreListedFoundFollowedUnfollowedAndGreeted() {
        find("dave")
        app.onNodeWithText("Connected").assertExists()
        app.waitForText("Following") // Bob
        app.onNodeWithText("Follows you").assertExists() // Carol
        // Index 0 is Dave's Follow button, since his row comes first.
        app.onAllNodesWithText("Follow")[0].performClick()
        app.waitForText("Follow sent.")
        app.idleUntil(20_000) { follows("dave") }
        app.onAllNodesWithText("Unfollow")[0].performClick()
        // Unfollowing also clears the "Follow sent." note.
        app.waitForNoText("Follow sent.")
        app.idleUntil(20_000) { !follows("dave") }
        app.onAllNodesWithText("Say hello")[0].performClick()
        app.waitForText("Say hello to Dave?")
    }

    @Test fun aFollowWaitsForTheGuardiansAndShowsTheirRefusal() {
        // Gina becomes Alice's guardian, so Alice's follows wait for Gina's decision.
        signed.server.setGuardians("alice", "gina")
        find("dave")
        app.onAllNodesWithText("Follow")[0].performClick()
        app.waitForText("Awaiting your guardians.")
        val gina = signed.clientOf("gina")
        runBlocking {
            // Gina reads the request from her outgoing-follows queue, and single asserts it is the
            // only one.
            val asked = parseOutgoingFollows(gina.queue("${signed.actor("gina")}/queues/outgoingFollows")).single()
            gina.rejectOutgoingFollow(asked.id)
        }
        app.onAllNodesWithText("Follow")[0].performClick()
        app.waitForText("Refused by your guardians.")
        // The refused follow never reaches the server.
        assertFalse(follows("dave"))
    }
}
