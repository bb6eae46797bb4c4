/*
 * Checks the JSON parsers for the guardianship queues, plus the view model's help and guardian
 * rules, under Robolectric so that org.json and an Application are available.
 * GuardianshipRulesTest feeds hand-written collections to each parse function and checks which
 * items are kept and which defaults fill absent fields. It also runs helpOpen with and without a
 * complete help list, and maps ApActor guardian lists and flags to roles and guardianNote
 * severities. GuardianValidityTest loads real guardians and an offer from the server into a view
 * model, step by step, and checks the resulting validity map.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.ApActor.Guardianship
import com.dalvotix.shaer.model.GuardianNoteSeverity.ALARM
import com.dalvotix.shaer.model.GuardianNoteSeverity.UNKNOWN
import com.dalvotix.shaer.model.HelpState
import com.dalvotix.shaer.model.guardianNote
import com.dalvotix.shaer.model.parseGateFollows
import com.dalvotix.shaer.model.parseGates
import com.dalvotix.shaer.model.parseGuardianStatuses
import com.dalvotix.shaer.model.parseHelpStates
import com.dalvotix.shaer.model.parseLapses
import com.dalvotix.shaer.model.parseOffers
import com.dalvotix.shaer.model.parseOpenComplete
import com.dalvotix.shaer.model.parseOutgoingFollows
import com.dalvotix.shaer.model.parseWards
import com.dalvotix.shaer.net.C2SNote
import org.json.JSONArray
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the guardianship dialog and help rest on. */
@RunWith(RobolectricTestRunner::class)
class GuardianshipRulesTest {
    @Test fun offersAndLapsesShareACollectionButEachParserTakesOnlyItsOwn() {
        // Items three and four have no id and are dropped. Offers take the plain shaer:ward item,
        // and lapses take the item whose object is a shaer:Lapse.
        val c = JSONObject(
            """{"orderedItems":[
            {"id":"o1","shaer:ward":"w","shaer:candidate":"c","shaer:existingGuardians":["g",""]},
            {"id":"l1","actor":"g","object":{"type":"shaer:Lapse","shaer:ward":"w","object":"t"},"shaer:set":["g"]},
            {"shaer:ward":"w"},
            {"actor":"g","object":{"type":"shaer:Lapse"}}]}""",
        )
        val offer = parseOffers(c).single()
        // The blank entry in existingGuardians is dropped: ["g",""] gives just g.
        assertEquals(listOf("o1", "c", "g"), listOf(offer.id, offer.candidate) + offer.existingGuardians)
        val lapse = parseLapses(c).single()
        // ward and target come from the nested object, openedBy from the activity's actor, and
        // outcome defaults to open.
        assertEquals(listOf("l1", "w", "t", "g", "open"), listOf(lapse.id, lapse.ward, lapse.target, lapse.openedBy, lapse.outcome))
    }

    @Test fun theOtherQueuesSkipItemsWithoutAnIdAndFillInTheirDefaults() {
        // doc appends an empty object to every list; it has no id, so each parser must skip it.
        fun doc(vararg items: String) = JSONObject("""{"orderedItems":[${(items.toList() + "{}").joinToString(",")}]}""")
        val ward = parseWards(doc("""{"id":"https://h/users/ana/"}""")).single()
        // username is taken from the id URL with the trailing slash ignored; quorum defaults to
        // all and gates to empty.
        assertEquals(listOf("ana", "all", 0), listOf(ward.username, ward.quorum, ward.gates.size))
        val statuses = parseGuardianStatuses(
            doc("""{"id":"g1","shaer:awayUntil":null}""", """{"id":"g2","shaer:availability":"away","shaer:awayUntil":5,"shaer:lapse":"l"}"""),
        )
        // availability defaults to active, and a JSON null awayUntil reads as null.
        assertEquals(listOf(Triple("active", null, null), Triple("away", 5L, "l")), statuses.map { Triple(it.availability, it.awayUntil, it.lapse) })
        val outgoing = parseOutgoingFollows(doc("""{"id":"f1","actor":"w","object":"https://h/users/eve/"}""")).single()
        // targetHandle comes from the object URL, and quorum defaults to any here, unlike all for
        // wards and gate follows.
        assertEquals(listOf("https://h/users/eve/", "eve", "any", 0, false), listOf(outgoing.target, outgoing.targetHandle, outgoing.quorum, outgoing.approvals, outgoing.myVote))
        val gated = parseGateFollows(doc("""{"id":"f2","actor":"x","object":"https://h/users/ana"}""")).single()
        assertEquals(listOf("https://h/users/ana", "ana", "all", 0, 0), listOf(gated.wardUri, gated.wardName, gated.quorum, gated.approvals, gated.guardianCount))
        // A collection holding only the empty object reads as not complete.
        assertFalse(parseOpenComplete(doc()))
    }

    @Test fun aGateIsUndecidedWhenItsValueIsNullOrAbsent() {
        val gates = parseGates(JSONArray(
            """[{"feature":"a","value":null},{"feature":"b"},{"feature":"c","value":false,
            "threshold":{"need":2,"of":3},"proposal":{"status":"open","value":true}},{"value":true}]""",
        ))
        // The fourth entry has no feature and is dropped. A null value and an absent value both
        // give null; need and of come from threshold, and proposalValue from the proposal.
        assertEquals(listOf(null, null, false), gates.map { it.value })
        assertEquals(listOf(null to null, null to null, 2 to 3), gates.map { it.need to it.of })
        assertEquals(listOf(null, null, true), gates.map { it.proposalValue })
    }

    @Test fun helpStatesDefaultToOpenAndAHelpRequestIsOpenByItsState() {
        val states = parseHelpStates(JSONObject(
            """{"orderedItems":[{"id":"n1","attributedTo":"w"},
            {"id":"n2","shaer:open":false,"shaer:pickedUpBy":["g",""],"shaer:handledBy":"g"},{"shaer:open":false}]}""",
        ))
        // open defaults to true, and the third item, which has no id, is dropped.
        assertEquals(listOf(true, false), states.map { it.open })
        assertEquals(listOf(null, "g"), states.map { it.handledBy })
        // Unlike the offer parser, pickedUpBy keeps its empty string.
        assertEquals(listOf("g", ""), states[1].pickedUpBy)

        val vm = DalvotixViewModel(ApplicationProvider.getApplicationContext<Application>())
        fun open(id: String) = vm.helpOpen(C2SNote(id, "", null, null))
        assertEquals(true, open("unknown")) // the server's list may still be incomplete
        vm.helpOpenComplete = true
        // Once the list is complete, an id missing from helpStates counts as closed.
        assertEquals(false, open("unknown"))
        vm.helpStates = listOf(
            HelpState("open", "w", true, emptyList(), null, null, null, false),
            HelpState("former", "w", true, emptyList(), null, null, null, true),
            HelpState("closed", "w", false, emptyList(), null, "g", null, false),
        )
        // "former" is open but has its last flag set, and counts as not open, just like the closed
        // one.
        assertEquals(listOf(true, false, false), listOf("open", "former", "closed").map(::open))
    }

    @Test fun theRoleComesFromGuardiansAndIsGuardianAndOnlyWardsOfOthersAreWarned() {
        fun actor(guardians: List<String>, isGuardian: Boolean) = ApActor("https://h/users/x", "Person", "x", false, guardians, isGuardian)
        val roles = listOf(actor(listOf("g"), true), actor(listOf("g"), false), actor(emptyList(), true), actor(emptyList(), false))
            .map { it.guardianship }
        // Guardians plus the guardian flag map to NotATeapot, guardians alone to Ward carrying the
        // list, the flag alone to Guardian, and neither to Free.
        assertEquals(listOf(Guardianship.NotATeapot, Guardianship.Ward(listOf("g")), Guardianship.Guardian, Guardianship.Free), roles)
        // Only roles with guardians of their own get an ALARM note; Guardian and Free get none.
        assertEquals(listOf(ALARM, ALARM, null, null), roles.map { guardianNote(ApActor.Check.State(it))?.severity })
        assertEquals(UNKNOWN, guardianNote(ApActor.Check.Unreachable)?.severity)
        assertEquals(null, guardianNote(null))
    }
}

/** Each guardian and each offered candidate is checked once against the stand-in; one that can't be reached says so. */
@RunWith(RobolectricTestRunner::class)
class GuardianValidityTest {
    /**
     * Alice's guardians are Bob and Carol, Carol herself has Dave as guardian, and Erin is offered
     * to Alice.
     */
    @get:Rule val signed = SignedIn("alice", "bob", "carol", "dave", "erin") {
        server.setGuardians("alice", "bob", "carol")
        server.setGuardians("carol", "dave")
        server.offerGuardian("alice", "erin")
    }

    @Test fun guardiansAndOfferedCandidatesAreEachCheckedOnce() {
        val vm = DalvotixViewModel(ApplicationProvider.getApplicationContext<Application>())
        val client = signed.clientOf("alice")
        val nobody = "https://127.0.0.1:1/users/nobody"
        runBlocking {
            // Each step reads what the one before filled: queue URLs, then the queues holding
            // Erin's offer, then guardianUris, then the checks.
            vm.queueUrls = client.actor(true).queues
            vm.loadQueuesNow(client)
            vm.refreshGuardians(client)
            // Adds an empty address and one on port 1 that can't be reached. The empty one gets no
            // entry, and the unreachable one maps to Unreachable.
            vm.guardianUris = vm.guardianUris + listOf("", nobody)
            vm.checkGuardianValidity(client)
        }
        // Bob is a guardian with no guardians of his own, so Guardian. Carol is a guardian and has
        // Dave, so NotATeapot. Erin is only offered, so Free. Each address appears once.
        assertEquals(
            mapOf(
                signed.actor("bob") to ApActor.Check.State(Guardianship.Guardian),
                signed.actor("carol") to ApActor.Check.State(Guardianship.NotATeapot),
                nobody to ApActor.Check.Unreachable,
                signed.actor("erin") to ApActor.Check.State(Guardianship.Free),
            ),
            vm.guardianValidity,
        )
    }
}
