/*
 * Tests the rules that connecting and signing in rest on: parsing handles, reducing input to an
 * https origin, the pending sign-in's JSON form, and when a client registration is forgotten. Two
 * tests feed a redirect URI through completeSignIn after saving a PendingAuth, then idle the main
 * looper before reading the view model. The last one serves a WebFinger reply over local HTTPS and
 * expects discovery to refuse it.
 */
package com.dalvotix.shaer

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.DalvotixViewModel.Companion.clientToForget
import com.dalvotix.shaer.DalvotixViewModel.Companion.originOf
import com.dalvotix.shaer.net.C2SException
import com.dalvotix.shaer.net.ClientRegistrations
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.DalvotixServerDiscovery
import com.dalvotix.shaer.net.Handle
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.PendingAuth
import com.dalvotix.shaer.stubs.ShaerHost
import com.dalvotix.shaer.stubs.StandInServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules connecting and signing in rest on. */
@RunWith(RobolectricTestRunner::class)
class SignInRulesTest {
    /**
     * Fixture with example.org endpoints and its last three fields null, used as the pending
     * sign-in's server.
     */
    private val server = DalvotixServer(
        "https://example.org/users/ada", "ada", "https://example.org/users/ada/outbox", "https://example.org/users/ada/inbox",
        "https://example.org/authorize", "https://example.org/token", "https://example.org/register", null, null, null,
    )

    @Test fun handlesAreParsedOnlyWithAUserAndADottedHost() {
        // Spaces and a leading @ are dropped.
        assertEquals(Handle("ada", "example.org"), Handle.parse(" @ada@example.org "))
        assertEquals(Handle("ada", "127.0.0.1:8443"), Handle.parse("ada@127.0.0.1:8443"))
        // A URL or bare domain becomes a handle whose user is the host itself.
        assertEquals(Handle("example.org", "example.org"), Handle.parse("https://example.org/about"))
        assertEquals(Handle("example.org", "example.org"), Handle.parse("example.org"))
        // A host without a dot, like localhost, is refused; an IP with a port still counts.
        assertNull(Handle.parse("ada@localhost"))
        assertNull(Handle.parse("just words"))
        assertNull(Handle.parse(""))
    }

    @Test fun typedInputIsReducedToAnHttpsOrigin() {
        // Handle, URL and bare domain all come down to an https scheme, a lowercase host and any
        // port, with paths dropped.
        assertEquals("https://example.org", originOf("@ada@Example.org"))
        assertEquals("https://example.org:8443", originOf("https://example.org:8443/users/ada"))
        assertEquals("https://example.com", originOf("example.com/about"))
        assertNull(originOf("  "))
        assertNull(originOf("two words"))
    }

    @Test fun aPendingSignInSurvivesItsJsonRoundTrip() {
        val full = PendingAuth("a", "c", "v", "s", "https://example.org/register", true, server)
        assertEquals(full, PendingAuth.fromJson(full.toJson()))
        val bare = PendingAuth("a", "c", "v", "s")
        assertEquals(bare, PendingAuth.fromJson(bare.toJson()))
        // JSON carrying only the actor id gives null instead of a partial PendingAuth.
        assertNull(PendingAuth.fromJson("{\"actorId\":\"a\"}"))
    }

    /**
     * A remembered registration is forgotten on invalid_client or unauthorized_client, or on any
     * cancel, but not on invalid_grant. A registration that is not remembered, or a missing
     * pending sign-in, forgets nothing.
     */
    @Test fun onlyARememberedRegistrationIsForgottenAndOnlyWhenCancelledOrGone() {
        val remembered = PendingAuth("a", "c", "v", "s", "reg", remembered = true)
        assertEquals("reg", clientToForget(remembered, "invalid_client", cancelled = false))
        assertEquals("reg", clientToForget(remembered, "unauthorized_client", cancelled = false))
        assertEquals("reg", clientToForget(remembered, "", cancelled = true))
        assertNull(clientToForget(remembered, "invalid_grant", cancelled = false))
        assertNull(clientToForget(remembered.copy(remembered = false), "invalid_client", cancelled = true))
        assertNull(clientToForget(null, "invalid_client", cancelled = true))
    }

    /**
     * Saves the pending sign-in where the view model expects it, then completes with a redirect
     * built from query. The main looper is idled so work posted there finishes before the test
     * reads banner and phase.
     */
    private fun redirectTo(query: String, pending: PendingAuth): DalvotixViewModel {
        ShaerHost.installKeystore()
        val app = ApplicationProvider.getApplicationContext<Application>()
        KeystoreTokenStore(app).savePending(pending)
        return DalvotixViewModel(app).apply {
            completeSignIn(Uri.parse("com.dalvotix.shaer:/oauth?$query"))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun aRedirectWithAnotherStateIsRefused() {
        // The redirect's state "forged" does not match the saved "mine".
        val vm = redirectTo("code=abc&state=forged", PendingAuth(server.actorId, "client", "verifier", "mine", server = server))
        assertEquals("That sign-in did not start here. Try again.", vm.banner)
        // The view model goes back to asking for sign-in on the same server, and no token is
        // stored.
        assertEquals(DalvotixViewModel.Phase.NeedsSignIn(server), vm.phase)
        assertNull(vm.store.loadToken(server.actorId))
    }

    @Test fun anErrorNamingAGoneClientForgetsItsRegistration() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ClientRegistrations(app).remember("client", "https://example.org/register")
        val pending = PendingAuth(server.actorId, "client", "v", "mine", "https://example.org/register", true, server)
        // The state matches, so the error is acted on: the registration at that endpoint is
        // dropped.
        val vm = redirectTo("error=invalid_client&state=mine", pending)
        assertEquals("Sign-in refused: invalid_client", vm.banner)
        assertNull(ClientRegistrations(app).clientId("https://example.org/register"))
    }

    @Test fun discoveryFailsOnAHostWithoutASelfLink() {
        // Port 0 lets the system pick a free loopback port, read back from https.address for the
        // handle.
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        https.httpsConfigurator = HttpsConfigurator(StandInServer.sslContext())
        https.createContext("/.well-known/webfinger") { ex ->
            val jrd = """{"subject":"acct:ada","links":[{"rel":"profile-page","href":"https://example.org/@ada"}]}""".toByteArray()
            ex.sendResponseHeaders(200, jrd.size.toLong())
            ex.responseBody.use { it.write(jrd) }
        }
        https.start()
        // Called before discovery so the client connects to this server with the SSL context set
        // above.
        ShaerHost.trustStandIn()
        try {
            runBlocking { DalvotixServerDiscovery("ada@127.0.0.1:${https.address.port}").discover() }
            fail("discovery found a server without a self link")
        } catch (e: C2SException) {
            assertTrue(e.message!!.endsWith("isn't a fediverse server."))
        } finally {
            // Stopped in finally, so a failed assertion does not leave the port bound.
            https.stop(0)
        }
    }
}
