// Stands in for the device around the app: what a phone has before Shaer starts. It starts the
// stand-in Dalvotix server with named accounts, makes the JVM trust the server's certificate (as a
// device trusts its CA), registers the stand-in "AndroidKeyStore", and plays the browser for the
// sign-in step. Used by the start example and the tests; ShaerHostRule wraps it for JUnit 4.
package com.dalvotix.shaer.stubs

import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.junit.rules.ExternalResource

object ShaerHost {
    /** Starts the stand-in server with [accounts] (user names), trusting it and with the keystore in place. */
    fun start(vararg accounts: String): StandInServer {
        trustStandIn()
        installKeystore()
        return StandInServer.start().apply { accounts.forEach { addAccount(it) } }
    }

    /** `HttpsURLConnection` (which the app's `HttpURLConnection`s use for https) trusts the stand-in's certificate. */
    fun trustStandIn() = HttpsURLConnection.setDefaultSSLSocketFactory(StandInServer.sslContext().socketFactory)

    /** Registers the stand-in "AndroidKeyStore" provider (idempotent). */
    fun installKeystore() = AndroidKeyStoreStandIn.install()

    /**
     * Plays the browser: opens the sign-in [url] the app launched and answers the redirect the
     * server sends back (`com.dalvotix.shaer:/oauth?code=…&state=…`), for delivery to MainActivity.
     */
    fun playBrowser(url: String): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.instanceFollowRedirects = false
        try {
            val location = c.getHeaderField("Location")
            check(c.responseCode in 300..399 && location != null) { "the sign-in page answered ${c.responseCode}, not a redirect" }
            return location
        } finally { c.disconnect() }
    }
}

/**
 * The host as a JUnit 4 rule: the server runs for one test. Put it before the activity rule:
 * `RuleChain.outerRule(host).around(createAndroidComposeRule<MainActivity>())`.
 */
class ShaerHostRule(private vararg val accounts: String) : ExternalResource() {
    lateinit var server: StandInServer
        private set

    override fun before() {
        server = ShaerHost.start(*accounts)
    }

    override fun after() = server.close()
}

/**
 * The browser's part of a sign-in: takes the sign-in page MainActivity just opened (the VIEW
 * intent it started), plays the browser on it and hands the `com.dalvotix.shaer:/oauth` redirect
 * back to the activity, as a device's browser would.
 */
fun playBrowserFor(activity: com.dalvotix.shaer.MainActivity) {
    val opened = org.robolectric.Shadows.shadowOf(activity).nextStartedActivity
    check(opened?.action == android.content.Intent.ACTION_VIEW) { "the app opened no sign-in page" }
    val redirect = ShaerHost.playBrowser(opened.dataString!!)
    activity.onNewIntent(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(redirect)))
}
