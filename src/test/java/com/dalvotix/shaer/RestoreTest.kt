/*
 * Checks what start-up does with a saved session. A session the server still accepts reconnects
 * and fills the feed. One whose token was revoked is dropped: the saved server and stored token
 * are cleared, and the connect field returns.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.net.SessionPrefs
import com.dalvotix.shaer.net.Visibility
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A saved session is restored at start. */
@RunWith(RobolectricTestRunner::class)
class RestoreTest {
    /**
     * Bob's public post gives the feed something to show once the restored session reconnects.
     */
    private val signed = SignedIn("alice", "bob") {
        server.follow("alice", "bob")
        runBlocking { clientOf("bob").post("Restored and reading", visibility = Visibility.PUBLIC) }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun aSavedSessionReconnectsAtOnce() {
        app.waitForText("Restored and reading")
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Account").performClick()
        app.waitForText("Connected as", substring = true)
    }
}

/** A saved token the server no longer takes signs out. */
@RunWith(RobolectricTestRunner::class)
class RestoreRevokedTest {
    /**
     * The token saved by SignedIn is revoked before launch, so the first request at start is
     * refused.
     */
    private val signed = SignedIn("alice") { server.revokeTokens("alice") }
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun aTokenNoLongerTakenSignsOut() {
        val ctx = ApplicationProvider.getApplicationContext<Application>()
        // Clearing the saved server happens after start, so it is polled for up to 20 seconds.
        app.idleUntil(20_000) { SessionPrefs(ctx).savedServer() == null }
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Account").performClick()
        app.waitForText("Your Dalvotix id")
        // The stored token for alice is removed too, not only the saved server.
        assertNull(com.dalvotix.shaer.net.KeystoreTokenStore(ctx).loadToken(signed.actor("alice")))
    }
}
