/*
 * Drives the guardianship dialog in the running MainActivity from three sides: a ward, a guardian,
 * and a candidate whose offer the guardians accepted. Each class puts a SignedIn rule outside the
 * activity rule, so the accounts, guardians, lapses and offers it sets up are on the server, and
 * the session is saved, before the activity starts. Each test opens the dialog through
 * openGuardianship, waits for visible text and taps controls. It then checks the outcome on the
 * server through another account's client, for example by reading a wards queue or the ward's
 * guardian list.
 */
package com.dalvotix.shaer

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.dalvotix.shaer.model.parseGuardianStatuses
import com.dalvotix.shaer.model.parseWards
import com.dalvotix.shaer.net.queue
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Scrolls the node into view before clicking, so controls further down a scrolling dialog can be
 * reached.
 */
private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()

/** Menu → Account (called Guardian once the account has wards) → "Under someone's protection". */
internal fun androidx.compose.ui.test.junit4.ComposeTestRule.openGuardianship(menu: String = "Account") {
    onNodeWithText("Menu").performClick()
    // The menu entry appears only once the menu has opened, so the helper waits for it before
    // clicking.
    waitForText(menu)
    onNodeWithText(menu).performClick()
    onNodeWithText("Under someone's protection").tap()
    // The dialog's title shows it has opened; callers check its content after this.
    waitForText("Guardianship")
}

/** Guardianship as a ward: role, guardians with their standing and availability, a lapse without a vote, own follows waiting, asking for a gate. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WardGuardianshipTest {
    /**
     * alice is the ward of bob and carol, and carol is herself the ward of dave. Posting is
     * switched off for alice, bob has opened a lapse on carol and declared himself away, and
     * alice's follow of erin waits for her guardians.
     */
    private val signed = SignedIn("alice", "bob", "carol", "dave", "erin") {
        server.setGuardians("alice", "bob", "carol")
        server.setGuardians("carol", "dave")
        // With the capability off, the ward has a closed gate it can ask about.
        server.setCapabilities("alice", mapOf("shaer:compose" to false))
        server.openLapse("alice", "carol", openedBy = "bob")
        runBlocking {
            // A date three days ahead makes bob show as "Away until".
            clientOf("bob").declareAway(LocalDate.now().plusDays(3).toString())
            clientOf("alice").followWithOutcome(actor("erin"))
        }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * signed is the outer rule, so the server and saved session exist before the activity launches
     * and the server closes only after the activity is gone.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun aWardSeesItsGuardiansAndAsksForAGate() {
        app.openGuardianship()
        app.waitForText("You are: Ward")
        app.waitForText("Away until", substring = true)
        app.waitForText("Lapse open")
        // Bob votes on Carol's lapse; Alice, the ward, only sees it.
        app.waitForText("proposes ending", substring = true)
        // Only guardians vote on a lapse, so the ward gets no Agree button.
        assertFalse(app.has("Agree"))
        // carol guards alice and has a guardian herself.
        app.waitForText("Misconfigured: this guardian is a ward as well.")
        assertFalse(app.has("This guardian has guardians of their own."))
        app.waitForText("Waiting for your guardians")
        // The pending follow names its target by handle, which includes the server's port.
        app.waitForText("erin@127.0.0.1:${signed.server.port}")

        app.waitForText("Ask your guardians")
        app.onNodeWithText("Ask").tap()
        app.waitForText("Asked")
        // bob's wards queue holds the single ward alice, and one Ask leaves a request count of 1
        // on the Posting gate.
        val gates = runBlocking { parseWards(signed.clientOf("bob").queue("${signed.actor("bob")}/queues/wards")) }.single().gates
        assertEquals(1, gates.single { it.feature == "shaer:compose" }.requested)
    }
}

/** Guardianship as a guardian: a ward's gates, follows, lapse votes and offers, and stepping away. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GuardianGuardianshipTest {
    /**
     * bob is signed in as a guardian of alice, alongside carol.
     */
    private val signed = SignedIn("bob", "alice", "carol", "dave", "erin") { server.setGuardians("alice", "bob", "carol") }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    /** Waits for the start's queue round, sets up [items] on the server, then opens the dialog (which reloads). */
    private fun openWith(items: suspend SignedIn.() -> Unit) {
        val vm = app.vm()
        // This waits until the first queue round has filled the wards. The setup that follows is
        // then only picked up by the dialog's reload and cannot race the first load.
        app.waitUntil(20_000) { app.runOnIdle { vm.wards.isNotEmpty() } }
        runBlocking { signed.items() }
        // bob has a ward, so the menu labels the account "Guardian".
        app.openGuardianship("Guardian")
        app.waitForText("You are: Guardian")
    }

    @Test fun aGuardianDecidesAGateTheWardAskedFor() {
        openWith {
            clientOf("alice").askForGate("shaer:compose", listOf(actor("bob"), actor("carol")))
            // carol's denial alone does not decide the gate, as the check that "Not allowed" is
            // absent shows below.
            clientOf("carol").proposeGate(actor("alice"), "shaer:compose", false)
        }
        app.waitForText("alice asked 1×", substring = true)
        assertFalse(app.has("Not allowed"))
        // Once bob's Deny joins carol's proposal, the gate reads "Not allowed" and the ward's
        // request line goes.
        app.onAllNodesWithText("Deny")[0].tap() // the first gate is Posting
        app.waitForText("Not allowed")
        app.waitForNoText("alice asked 1×", substring = true)
    }

    @Test fun anApprovedOutgoingFollowGoesThrough() {
        // alice's follow of erin waits in her guardians' queue until one of them approves it.
        openWith { clientOf("alice").followWithOutcome(actor("erin")) }
        app.waitForText("wants to follow erin@", substring = true)
        app.onNodeWithText("Approve").tap()
        app.waitForNoText("wants to follow erin@", substring = true)
        assertTrue(runBlocking { signed.clientOf("alice").following() }.any { it.uri == signed.actor("erin") })
    }

    /**
     * An incoming follow of the ward counts guardian votes: 0 of 2 before bob approves, 1 of 2
     * after.
     */
    @Test fun aGatedFollowOfTheWardCountsTheVote() {
        openWith { clientOf("dave").followWithOutcome(actor("alice")) }
        app.waitForText("Approved by 0 of 2")
        app.onNodeWithText("Approve").tap()
        app.waitForText("Approved by 1 of 2 · you voted")
    }

    @Test fun aLapseVoteAndAnOfferFromOneQueue() {
        openWith {
            // bob's own lapse on carol and an offer of dave both show in one queue.
            server.openLapse("alice", "carol", openedBy = "bob")
            server.offerGuardian("alice", "dave")
        }
        app.waitForText("guardianship of", substring = true)
        app.waitForText("Accepted by 0 of 2 guardians")
        assertEquals(1, app.onAllNodesWithText("offered as a guardian", substring = true).fetchSemanticsNodes().size)
        app.onNodeWithText("Agree").tap()
        // After bob agrees, the lapse closes and alice's guardian list is just bob.
        app.waitForNoText("guardianship of", substring = true)
        assertEquals(listOf(signed.actor("bob")), runBlocking { signed.clientOf("alice").actor(true) }.guardians)
        // With carol gone, the offer needs only bob's acceptance, so the count drops from 0 of 2
        // to 0 of 1.
        app.waitForText("Accepted by 0 of 1 guardians")
        app.onNodeWithText("Accept").tap()
        app.waitForText("Accepted by 1 of 1 guardians · ready")
    }

    @Test fun steppingAwayTellsTheWardsServerTheLocalDate() {
        openWith {}
        // A zone whose date differs from UTC's right now, so a UTC date would show.
        val zone = ZoneId.of(if (ZonedDateTime.now(ZoneOffset.UTC).hour >= 12) "+14:00" else "-12:00")
        val before = TimeZone.getDefault()
        // Sets the default zone so the app's local date follows it; finally restores it for other
        // tests.
        TimeZone.setDefault(TimeZone.getTimeZone(zone))
        try {
            app.onNodeWithText("Days").performScrollTo().performTextReplacement("3")
            app.onNodeWithText("Step away").tap()
            val until = LocalDate.now(zone).plusDays(3)
            app.waitForText("unavailable until $until.", substring = true)
            val mine = runBlocking { parseGuardianStatuses(signed.clientOf("alice").queue("${signed.actor("alice")}/queues/guardians")) }
                .single { it.uri == signed.actor("bob") }
            assertEquals("away", mine.availability)
            // For an away-until date D, the server holds the start of D+1 in UTC as epoch
            // milliseconds.
            assertEquals(until.plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), mine.awayUntil)
        } finally {
            TimeZone.setDefault(before)
        }
    }
}

/** Guardianship as the candidate of an offer the guardians accepted: accepting makes them a guardian. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CandidateGuardianshipTest {
    /**
     * alice's only guardian bob accepts the offer of dave before the app starts, so the offer is
     * already ready.
     */
    private val signed = SignedIn("dave", "alice", "bob") {
        server.setGuardians("alice", "bob")
        val offer = server.offerGuardian("alice", "dave")
        runBlocking { clientOf("bob").acceptObject(offer) }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun anAcceptedOfferMakesTheCandidateAGuardian() {
        app.openGuardianship()
        // Before accepting, dave is neither ward nor guardian.
        app.waitForText("You are: Free")
        app.waitForText("You are offered as a guardian for", substring = true)
        app.waitForText("Accepted by 1 of 1 guardians · ready")
        app.onNodeWithText("Accept").tap()
        // After accepting, dave has a wards section and the offers section is gone.
        app.waitForText("My wards")
        app.waitForNoText("Guardianship offers")
        app.waitForText("You are: Guardian")
        assertTrue(signed.actor("dave") in runBlocking { signed.clientOf("alice").actor(true) }.guardians)
    }
}
