/*
 * Drives the account sheet through the running activity at a fixed screen size. It changes the sky
 * colour and checks that it was stored, then waits for the follow QR code. It opens and leaves the
 * guardianship screen, then opens and closes the Hi log. The sign-in rule wraps the activity rule,
 * and its setup sends a wave from bob to alice, which the Hi log step expects to find.
 */
package com.dalvotix.shaer

import android.content.Context
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalvotix.shaer.ui.SkyPalette
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The account sheet (sky colour, follow code, rows to guardianship and the Hi log) and the Hi log itself. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AccountSheetTest {
    private val signed = SignedIn("alice", "bob") {
        runBlocking { clientOf("bob").message("👋", null, actor("alice"), emptyList()) }
    }
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * signed is the outer rule, so its setup runs before the activity starts.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    /**
     * Swatches are told apart as clickable nodes with neither text nor a role, which leaves out
     * ordinary buttons and rows.
     */
    private val swatch = SemanticsMatcher("a colour swatch") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config && SemanticsProperties.Role !in it.config
    }

    @Test fun theSheetKeepsTheSkyColourShowsTheFollowCodeAndLeadsOn() {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Account").performClick()
        val before = SkyPalette.color.toArgb()
        // Picks the fourth swatch; its colour must differ from the current one, or the first
        // assertion below fails.
        app.onAllNodes(swatch)[3].performClick()
        // Reads the stored colour back from shared preferences, getting 0 when nothing was stored.
        val kept = app.activity.getSharedPreferences("shaer_sky", Context.MODE_PRIVATE).getInt("argb", 0)
        assertNotEquals(before, kept)
        assertEquals(SkyPalette.color.toArgb(), kept)
        // The QR can take a while to appear, so this polls for up to 30 seconds.
        app.waitUntil(30_000) { app.onAllNodesWithContentDescription("Follow QR").fetchSemanticsNodes().isNotEmpty() }

        app.onNodeWithText("Under someone's protection").performScrollTo().performClick()
        app.waitForText("You are: Free")
        // Several nodes can read "Done", so the last one is clicked.
        app.onAllNodesWithText("Done").onLast().performClick()

        app.onNodeWithText("Hi log").performScrollTo().performClick()
        app.waitForText("Said hi 👋", substring = true)
        app.onNodeWithText("Close").performClick()
        // After Close, the wave entry must be gone from the screen.
        app.waitForNoText("Said hi 👋", substring = true)
    }
}
