/*
 * Tests the help buoy from the ward's side and the guardian's side. As a ward, dragging the buoy
 * onto a feed card sends a help request, with a message, the card's text and an image, that the
 * guardian reads in their inbox. A plain tap on the buoy opens a help panel instead. As a
 * guardian, a ward's request shows in the guardianship dialog and moves from unclaimed to picked
 * up to handled, ending in a collapsed list of earlier requests.
 */
package com.dalvotix.shaer

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.dalvotix.shaer.net.Visibility
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Help for a ward: the buoy dropped on a card sends a help request to the guardians; a tap opens help.
 * The default screen size: with a size qualifier a text field in a Dialog never idles (robolectric#8460).
 */
@RunWith(RobolectricTestRunner::class)
class HelpTest {
    /**
     * mallory's public post reaches alice's feed because alice follows mallory, and bob is the
     * guardian who should receive the help request.
     */
    private val signed = SignedIn("alice", "bob", "mallory") {
        server.setGuardians("alice", "bob")
        server.follow("alice", "mallory")
        runBlocking { clientOf("mallory").post("Send me your password", visibility = Visibility.PUBLIC) }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun theBuoyDroppedOnACardSendsItToTheGuardians() {
        app.waitForText("Send me your password")
        // The card's centre in root coordinates is the drop target.
        val card = app.onNodeWithText("Send me your password").fetchSemanticsNode().boundsInRoot.center
        val buoy = app.onNodeWithText("🛟")
        val from = buoy.fetchSemanticsNode().boundsInRoot
        // center is local to the buoy, so adding the distance between the two centres in root
        // coordinates moves the pointer onto the card.
        buoy.performTouchInput { down(center); moveTo(center + (card - from.center)) }
        buoy.performTouchInput { up() }
        app.waitForText("Send this to your Guardians?")
        app.onNodeWithText("Message").performTextInput("Is this safe?")
        app.onNodeWithText("Send").performClick()
        app.waitForNoText("Send this to your Guardians?")
        // The request is sent in the background, so the check polls bob's inbox while letting the
        // app's queued work run.
        app.idleUntil(20_000) {
            runBlocking { signed.clientOf("bob").inbox() }.any {
                it.helpRequest && it.author == signed.actor("alice") && "Is this safe?" in it.content &&
                    "Send me your password" in it.content && it.attachments.any { a -> a.isImage }
            }
        }
    }

    @Test fun aTapOnTheBuoyOpensHelp() {
        // A tap without a drag opens the help panel instead of sending anything.
        app.onNodeWithText("🛟").performClick()
        app.waitForText("Need a hand?")
        app.onNodeWithText("Close").performClick()
        app.waitForNoText("Need a hand?")
    }
}

/** Help for a guardian: a ward's help request shows in the dialog, is picked up, then handled. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HelpEscalationTest {
    private val signed = SignedIn("bob", "alice") {
        server.setGuardians("alice", "bob")
        // The request is made before the app starts, so it is already in bob's dialog on first
        // load.
        runBlocking { clientOf("alice").requestHelp(ByteArray(8), "Post: somewhere", null, "Someone scares me") }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun aGuardianPicksUpAndHandlesAWardsHelpRequest() {
        app.openGuardianship("Guardian")
        app.waitForText("Nobody has picked this up yet")
        app.onNodeWithText("Picked up").performScrollTo().performClick()
        app.waitForText("Picked up by", substring = true)
        app.onNodeWithText("Handled").performScrollTo().performClick()
        // A handled request moves under a collapsed count of earlier requests.
        app.waitForText("1 earlier help request")
        app.onNodeWithText("1 earlier help request").performScrollTo().performClick()
        app.waitForText("Handled by", substring = true)
    }
}
