package com.dalvotix.shaer

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.DalvotixServerDiscovery
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.SessionPrefs
import com.dalvotix.shaer.stubs.ShaerHost
import com.dalvotix.shaer.stubs.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * The host with [me] signed in earlier: the stand-in server with the accounts, and a saved session
 * (server and encrypted token) for [me] before MainActivity starts, as after a past sign-in.
 * [prepare] sets up the server's state first. Put it before the activity rule in a RuleChain.
 */
class SignedIn(
    private val me: String,
    private vararg val others: String,
    private val prepare: SignedIn.() -> Unit = {},
) : ExternalResource() {
    lateinit var server: StandInServer
        private set

    override fun before() {
        server = ShaerHost.start(me, *others)
        val app = ApplicationProvider.getApplicationContext<Application>()
        val mine = discover(me)
        KeystoreTokenStore(app).saveToken(mine.actorId, server.tokenFor(me))
        SessionPrefs(app).saveSession(server.handle(me), mine)
        prepare()
    }

    override fun after() = server.close()

    fun discover(name: String): DalvotixServer = runBlocking { DalvotixServerDiscovery(server.handle(name)).discover() }

    /** The app's own client, acting as [name] (another person, or [me] behind the app's back). */
    fun clientOf(name: String): DalvotixClient = DalvotixClient(discover(name), server.tokenFor(name))

    fun actor(name: String): String = server.actorId(name)
}

/** The app's view model, the one MainActivity made. */
fun AndroidComposeTestRule<*, MainActivity>.vm(): DalvotixViewModel = ViewModelProvider(activity)[DalvotixViewModel::class.java]

fun SemanticsNodeInteractionsProvider.has(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Waits (running the app's main looper) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, millis: Long = 30_000) =
    waitUntil(millis) { has(text, substring) }

fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false, millis: Long = 30_000) =
    waitUntil(millis) { !has(text, substring) }

/** Waits until [condition] holds, letting the app's queued work run between checks. */
fun ComposeTestRule.idleUntil(millis: Long = 30_000, condition: () -> Boolean) =
    waitUntil(millis) { waitForIdle(); condition() }
