// The start example: the host's part of a run and no more. It starts the stand-in server with two
// accounts (bob has posted something and alice follows him), launches MainActivity under
// Robolectric, signs alice in from the account sheet, playing the browser for the sign-in step,
// prints the texts on the screen and, where Robolectric's native graphics loads (x86_64), writes
// PNGs of the account sheet and of the home screen to target/screens/. Run it with the README's
// start command; the default test run leaves it out.
package com.dalvotix.shaer.stubs

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalvotix.shaer.MainActivity
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServerDiscovery
import com.dalvotix.shaer.net.Visibility
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(ShaerStart.Runner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class ShaerStart {
    /** Robolectric, with its native graphics where they load (x86_64), so the screen can be drawn. */
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        companion object {
            val drawn = System.getProperty("os.arch") in setOf("amd64", "x86_64")
            init { if (drawn) System.setProperty("robolectric.graphicsMode", "NATIVE") }
        }
    }

    private val host = ShaerHostRule("alice", "bob")
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule val chain: RuleChain = RuleChain.outerRule(host).around(app)

    @Test fun start() {
        val server = host.server
        server.follow("alice", "bob")
        runBlocking {
            val bob = DalvotixServerDiscovery(server.handle("bob")).discover()
            DalvotixClient(bob, server.tokenFor("bob")).post("Hello from Bob!", visibility = Visibility.PUBLIC)
        }
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Account").performClick()
        app.onNodeWithText("Your Dalvotix id").performTextInput(server.handle("alice"))
        app.onNodeWithText("Connect").performClick()
        app.waitUntil(15_000) { app.onAllNodesWithText("Sign in").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText("Sign in").performClick()
        app.waitUntil(15_000) { app.activity.let { org.robolectric.Shadows.shadowOf(it).peekNextStartedActivity() != null } }
        playBrowserFor(app.activity)
        app.waitUntil(15_000) { app.onAllNodesWithText("Sign out").fetchSemanticsNodes().isNotEmpty() }
        if (Runner.drawn) {
            // The sheet is a dialog of its own: its window is drawn, with the feed dimmed behind it.
            val sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView
            val bitmap = Bitmap.createBitmap(sheet.width, sheet.height, Bitmap.Config.ARGB_8888)
            sheet.draw(android.graphics.Canvas(bitmap))
            write(bitmap, "account.png")
        }
        app.onNodeWithText("Done").performClick()
        app.waitUntil(15_000) { app.onAllNodes(hasText("Hello from Bob!", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        app.waitForIdle()

        println("On the screen:")
        texts(app.onRoot().fetchSemanticsNode()).forEach { println("  $it") }
        if (Runner.drawn) {
            write(app.onRoot().captureToImage().asAndroidBitmap(), "home.png")
        }
    }

    private fun write(bitmap: Bitmap, name: String) {
        val shot = File("target/screens/$name").apply { parentFile?.mkdirs() }
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $shot")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
}
