/*
 * Drives start-up, connecting and browser sign-in through MainActivity, with no session saved
 * beforehand. ShaerHostRule runs the server outside the activity rule, so it is up before launch.
 * The browser step is simulated by waiting until the activity has started an outside activity,
 * then answering it with playBrowserFor. Stored results are checked directly in
 * KeystoreTokenStore, SessionPrefs and the raw shared preferences.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.net.ClientRegistrations
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.SessionPrefs
import com.dalvotix.shaer.net.Visibility
import com.dalvotix.shaer.stubs.ShaerHostRule
import com.dalvotix.shaer.stubs.playBrowserFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Start, connect and sign in, from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Accounts alice and bob exist on the server; neither is signed in at start.
     */
    private val host = ShaerHostRule("alice", "bob")
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(app)

    private fun openAccount() {
        app.onNodeWithText("Menu").performClick()
        // Waits for the Account node after the menu opens, before clicking it.
        app.waitUntil { app.onAllNodesWithText("Account").fetchSemanticsNodes().isNotEmpty() } // the menu's chip, clickable
        app.onNodeWithText("Account").performClick()
    }

    private fun connect(typed: String) {
        app.onNodeWithText("Your Dalvotix id").performTextInput(typed)
        app.onNodeWithText("Connect").performClick()
    }

    @Test fun startShowsTheHomeScreenWithItsMenu() {
        assertEquals(2131296257, R.string.app_name)
        app.onNodeWithText("New post").assertExists()
        openAccount()
        app.onNodeWithText("Your Dalvotix id").assertExists()
    }

    /**
     * "just words" fails to parse as a handle; after clearing the field, alice's handle is
     * discovered and Sign in is offered.
     */
    @Test fun connectFindsTheServerOrSaysTheIdIsNoHandle() {
        openAccount()
        connect("just words")
        app.waitForText("That does not look like a Dalvotix id.")
        app.onNodeWithText("Your Dalvotix id").performTextClearance()
        connect(host.server.handle("alice"))
        app.waitForText("Sign in")
    }

    @Test fun signInThroughTheBrowserThenSignOut() {
        val server = host.server
        server.follow("alice", "bob")
        runBlocking {
            // Bob posts through his own client, so alice's feed has a known note once she signs
            // in.
            val bob = com.dalvotix.shaer.net.DalvotixServerDiscovery(server.handle("bob")).discover()
            com.dalvotix.shaer.net.DalvotixClient(bob, server.tokenFor("bob")).post("Bob was here", visibility = Visibility.PUBLIC)
        }
        openAccount()
        connect(server.handle("alice"))
        app.waitForText("Sign in")
        // A registration the server has forgotten: the refused sign-in starts again once on its own.
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        ClientRegistrations(ctx).remember("gone", "${server.origin}/oauth/register")
        app.onNodeWithText("Sign in").performClick()
        // Each round waits up to 15 seconds for the activity to start the browser, then answers
        // it. The first round is refused for the gone registration, and the second completes
        // sign-in.
        repeat(2) {
            app.idleUntil(15_000) { shadowOf(app.activity).peekNextStartedActivity() != null }
            playBrowserFor(app.activity)
        }
        app.waitForText("Sign out")

        val token = KeystoreTokenStore(ctx).loadToken(server.actorId("alice"))
        assertNotNull(token)
        // Every value in the shaer_oauth preferences is joined into one string, and the plain
        // token must not appear in it.
        val raw = ctx.getSharedPreferences("shaer_oauth", 0).all.values.joinToString()
        assertFalse("the token is stored encrypted", raw.contains(token!!))
        assertEquals(server.actorId("alice"), SessionPrefs(ctx).savedServer()?.actorId)
        app.onNodeWithText("Done").performClick()
        app.waitForText("Bob was here")

        openAccount()
        // Signing out removes both the stored token and the saved server.
        app.onNodeWithText("Sign out").performClick()
        app.waitForText("Your Dalvotix id")
        assertNull(KeystoreTokenStore(ctx).loadToken(server.actorId("alice")))
        assertNull(SessionPrefs(ctx).savedServer())
    }

    @Test fun comingBackWithoutARedirectOffersSignInAgain() {
        openAccount()
        connect(host.server.handle("alice"))
        app.waitForText("Sign in")
        app.onNodeWithText("Sign in").performClick()
        app.idleUntil(15_000) { shadowOf(app.activity).peekNextStartedActivity() != null }
        // The browser was launched but never answered.
        app.waitForText("Signing in", substring = true)
        // Stepping the activity down to STARTED and back to RESUMED acts as coming back from the
        // browser with no redirect, and the sheet must offer Sign in again.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        app.waitForText("Sign in")
    }
}
