/*
 * Exercises paper keys in three ways: a full UI run through the account sheet, a check that
 * linkIdentity wipes the seed it is given, and pure rules for words, hex and signed identity
 * statements. The UI run reads the linked did back from the server through identityStatus. That
 * did is then used to search for the account by key and to wait for its row to go away after
 * unlinking. The rules tests derive every value from one fixed 32-byte seed, so round trips and
 * tampering can be compared byte for byte.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.identity.DataIntegrity
import com.dalvotix.shaer.identity.Ed25519
import com.dalvotix.shaer.identity.PaperKey
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.ui.shortDid
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A new paper key linked from the account sheet, found by its did:key, then unlinked. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PaperKeyTest {
    /**
     * Outer rule of the chain below, so everything it prepares is in place before MainActivity
     * launches; its clientOf lets the test ask the server directly what the UI did.
     */
    private val signed = SignedIn("alice")
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * outerRule(signed).around(app) runs signed's setup first and its teardown last, wrapping the
     * activity's whole life.
     */
    @get:Rule val chain: RuleChain = RuleChain.outerRule(signed).around(app)

    @Test fun aNewPaperKeyIsLinkedFoundAndUnlinked() {
        app.onNodeWithText("Menu").performClick()
        app.onNodeWithText("Account").performClick()
        app.waitForText("Link a paper key")
        app.onNodeWithText("Link a paper key").performScrollTo().performClick()
        app.onNodeWithText("New key").performClick()
        app.onNodeWithText("I wrote all 24 words down").performClick()
        // Fresh words after a trip to the other mode need a fresh confirmation.
        app.onNodeWithText("I have a key").performClick()
        app.onNodeWithText("New key").performClick()
        app.onNodeWithText("Link").assertIsNotEnabled()
        app.onNodeWithText("I wrote all 24 words down").performClick()
        app.onNodeWithText("Link").performClick()
        app.waitForText("Paper key linked.")
        // The did comes from the server, not the screen, and single() fails unless exactly one key
        // is linked, so a duplicate link would fail here.
        val did = runBlocking { signed.clientOf("alice").identityStatus() }.linked.single()
        // The sheet shows only the shortened did, so the wait uses the same shortDid the UI does.
        app.waitForText(shortDid(did))

        app.onNodeWithText("Find a Shaer account by paper key").performScrollTo().performClick()
        app.onNodeWithText("Key").performTextInput(did)
        app.onNodeWithText("Find").performClick()
        // Finding the account by the raw did must resolve back to alice's handle on this host.
        app.waitForText("@alice@127.0.0.1")
        app.onNodeWithText("Proof checked").assertExists()
        // Back returns from the finder to the account sheet, where the linked key's row still
        // sits.
        app.activity.onBackPressedDispatcher.onBackPressed()

        app.waitForText("Unlink")
        app.onNodeWithText("Unlink").performScrollTo().performClick()
        // The first Unlink opens a confirmation; two matching nodes mean its own Unlink button has
        // appeared, and index 1 is taken as that confirming button.
        app.waitUntil { app.onAllNodesWithText("Unlink").fetchSemanticsNodes().size == 2 }
        app.onAllNodesWithText("Unlink")[1].performClick()
        app.waitForNoText(shortDid(did))
        // Checked on the server as well, so an unlink that only cleared the screen would fail.
        assertTrue(runBlocking { signed.clientOf("alice").identityStatus() }.linked.isEmpty())
    }
}

/** linkIdentity wipes the seed whether the link is made, refused by the server, or not tried for want of a server. */
@RunWith(RobolectricTestRunner::class)
class LinkIdentitySeedTest {
    /**
     * The only rule here; no activity runs, and the view model is built directly from the
     * application context.
     */
    @get:Rule val signed = SignedIn("alice")

    @Test fun theSeedIsWipedOnEveryPath() {
        val vm = DalvotixViewModel(ApplicationProvider.getApplicationContext<Application>())
        // Each call gets a fresh seed 1..32 with no zero byte, so an all-zero seed afterwards can
        // only come from a wipe. The "no answer" default tells a callback that never ran apart
        // from a null success. The wipe is checked as soon as through returns.
        fun link(through: (ByteArray, (String?) -> Unit) -> Unit): String? {
            val seed = ByteArray(32) { (it + 1).toByte() }
            var answer: String? = "no answer"
            through(seed) { answer = it }
            assertTrue(seed.all { it == 0.toByte() })
            return answer
        }
        val server = signed.discover("alice")
        val token = signed.server.tokenFor("alice")
        // A null answer means the link was made; the server then reports exactly one linked key.
        assertNull(link { seed, done -> runBlocking { linkIdentity(server, token, seed, vm, done) } })
        assertEquals(1, runBlocking { signed.clientOf("alice").identityStatus() }.linked.size)
        // The token "revoked" makes the server refuse, so any non-null message passes, and the
        // seed must still be zeroed.
        assertTrue(link { seed, done -> runBlocking { linkIdentity(server, "revoked", seed, vm, done) } } != null)
        // This view model never connected, so linkIdentity answers "Not connected." without
        // reaching the server and still wipes the seed.
        assertEquals("Not connected.", link { seed, done -> vm.linkIdentity(seed, done) })
    }
}

/** The paper key's words and the signed identity statement it links. */
class PaperKeyRulesTest {
    /**
     * Seed bytes 0..31, shared by every test in this class.
     */
    private val seed = ByteArray(32) { it.toByte() }

    @Test fun wordsAndHexComeBackToTheSeedAndATypoIsCaught() {
        val words = PaperKey.words(seed)
        assertEquals(24, words.size)
        // Each word is cut to four letters and prefixed with its number, as in "1. aban", and the
        // seed still comes back, so parsing accepts numbering and four-letter prefixes.
        assertArrayEquals(seed, PaperKey.seed(words.mapIndexed { i, w -> "${i + 1}. ${w.take(4)}" }.joinToString(" ")))
        // Hex form is the 32 seed bytes followed by the 32 public-key bytes: 128 hex digits.
        val hex = (seed + Ed25519.publicKey(seed)).joinToString("") { "%02x".format(it) }
        assertArrayEquals(seed, PaperKey.seed(hex))
        // Replacing the last byte of the public half with 00 must be caught as a mismatch rather
        // than accepted.
        expect<PaperKey.Failure.HexPublicHalfMismatch> { PaperKey.seed(hex.dropLast(2) + "00") }
        // Whichever of "zoo" or "abandon" differs from the current last word replaces it, so the
        // list always changes and the checksum must fail.
        expect<PaperKey.Failure.BadChecksum> { PaperKey.seedFromWords(words.dropLast(1) + if (words.last() == "zoo") "abandon" else "zoo") }
        expect<PaperKey.Failure.WrongWordCount> { PaperKey.seedFromWords(words.drop(1)) }
        expect<PaperKey.Failure.UnknownWord> { PaperKey.seedFromWords(listOf("qqqq") + words.drop(1)) }
        // A three-letter fragment resolves to no word.
        assertNull(PaperKey.resolve("aba"))
    }

    @Test fun aStatementVerifiesOnlyUntouchedAndUnderItsOwnKey() {
        val did = DataIntegrity.didKey(Ed25519.publicKey(seed))
        assertArrayEquals(Ed25519.publicKey(seed), DataIntegrity.publicKeyFromDidKey(did))
        // A did of another method gives no key rather than an error.
        assertNull(DataIntegrity.publicKeyFromDidKey("did:web:example.org"))
        val statement = DataIntegrity.identityStatement("https://example.org/users/ada", seed)
        assertEquals(did, statement.getString("subject"))
        assertTrue(DataIntegrity.verify(statement, Ed25519.publicKey(seed)))
        // The copy through toString leaves the original untouched; changing one field on the copy
        // must break its proof.
        val moved = JSONObject(statement.toString()).put("alsoKnownAs", "https://example.org/users/eve")
        assertFalse(DataIntegrity.verify(moved, Ed25519.publicKey(seed)))
        assertFalse(DataIntegrity.verify(statement, Ed25519.publicKey(ByteArray(32) { 7 })))
    }

    @Test fun onlyVerifiedStatementsNamingTheActorCountAsLinked() {
        val actor = "https://example.org/users/ada"
        val mine = DataIntegrity.identityStatement(actor, seed)
        val elsewhere = DataIntegrity.identityStatement("https://example.org/users/eve", seed)
        // Signed under another seed, then given mine's subject, so it names the right key without
        // that key's signature.
        val forged = JSONObject(DataIntegrity.identityStatement(actor, ByteArray(32) { 9 }).toString())
            .put("subject", mine.getString("subject"))
        // Statements are read from the actor document's attachment array; of these three, only
        // mine should count.
        val doc = JSONObject().put("attachment", org.json.JSONArray().put(mine).put(elsewhere).put(forged))
        assertEquals(listOf(mine.getString("subject")), DalvotixClient.identityStatusOf(doc, actor).linked)
    }

    /**
     * fail throws inside the try, so the catch sees its AssertionError too; that error is rethrown
     * unless E is AssertionError, which makes a block that throws nothing fail the test.
     */
    private inline fun <reified E : Throwable> expect(block: () -> Unit) {
        try { block(); fail("expected ${E::class.simpleName}") } catch (e: Throwable) { if (e !is E) throw e }
    }
}
