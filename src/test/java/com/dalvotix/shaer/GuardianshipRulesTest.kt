package com.dalvotix.shaer

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.ApActor.Guardianship
import com.dalvotix.shaer.model.GuardianNoteSeverity.ALARM
import com.dalvotix.shaer.model.GuardianNoteSeverity.UNKNOWN
import com.dalvotix.shaer.model.HelpState
import com.dalvotix.shaer.model.guardianNote
import com.dalvotix.shaer.model.parseGates
import com.dalvotix.shaer.model.parseHelpStates
import com.dalvotix.shaer.model.parseLapses
import com.dalvotix.shaer.model.parseOffers
import com.dalvotix.shaer.net.C2SNote
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the guardianship dialog (J17) and help (J18) rest on. */
@RunWith(RobolectricTestRunner::class)
class GuardianshipRulesTest {
    @Test fun offersAndLapsesShareACollectionButEachParserTakesOnlyItsOwn() {
        val c = JSONObject(
            """{"orderedItems":[
            {"id":"o1","shaer:ward":"w","shaer:candidate":"c","shaer:existingGuardians":["g",""]},
            {"id":"l1","actor":"g","object":{"type":"shaer:Lapse","shaer:ward":"w","object":"t"},"shaer:set":["g"]},
            {"shaer:ward":"w"},
            {"actor":"g","object":{"type":"shaer:Lapse"}}]}""",
        )
        val offer = parseOffers(c).single()
        assertEquals(listOf("o1", "c", "g"), listOf(offer.id, offer.candidate) + offer.existingGuardians)
        val lapse = parseLapses(c).single()
        assertEquals(listOf("l1", "w", "t", "g", "open"), listOf(lapse.id, lapse.ward, lapse.target, lapse.openedBy, lapse.outcome))
    }

    @Test fun aGateIsUndecidedWhenItsValueIsNullOrAbsent() {
        val gates = parseGates(JSONArray(
            """[{"feature":"a","value":null},{"feature":"b"},{"feature":"c","value":false,
            "threshold":{"need":2,"of":3},"proposal":{"status":"open","value":true}},{"value":true}]""",
        ))
        assertEquals(listOf(null, null, false), gates.map { it.value })
        assertEquals(listOf(null to null, null to null, 2 to 3), gates.map { it.need to it.of })
        assertEquals(listOf(null, null, true), gates.map { it.proposalValue })
    }

    @Test fun helpStatesDefaultToOpenAndAHelpRequestIsOpenByItsState() {
        val states = parseHelpStates(JSONObject(
            """{"orderedItems":[{"id":"n1","attributedTo":"w"},
            {"id":"n2","shaer:open":false,"shaer:pickedUpBy":["g",""],"shaer:handledBy":"g"},{"shaer:open":false}]}""",
        ))
        assertEquals(listOf(true, false), states.map { it.open })
        assertEquals(listOf(null, "g"), states.map { it.handledBy })
        assertEquals(listOf("g", ""), states[1].pickedUpBy)

        val vm = DalvotixViewModel(ApplicationProvider.getApplicationContext<Application>())
        fun open(id: String) = vm.helpOpen(C2SNote(id, "", null, null))
        assertEquals(true, open("unknown")) // the server's list may still be incomplete
        vm.helpOpenComplete = true
        assertEquals(false, open("unknown"))
        vm.helpStates = listOf(
            HelpState("open", "w", true, emptyList(), null, null, null, false),
            HelpState("former", "w", true, emptyList(), null, null, null, true),
            HelpState("closed", "w", false, emptyList(), null, "g", null, false),
        )
        assertEquals(listOf(true, false, false), listOf("open", "former", "closed").map(::open))
    }

    @Test fun theRoleComesFromGuardiansAndIsGuardianAndOnlyWardsOfOthersAreWarned() {
        fun actor(guardians: List<String>, isGuardian: Boolean) = ApActor("https://h/users/x", "Person", "x", false, guardians, isGuardian)
        val roles = listOf(actor(listOf("g"), true), actor(listOf("g"), false), actor(emptyList(), true), actor(emptyList(), false))
            .map { it.guardianship }
        assertEquals(listOf(Guardianship.NotATeapot, Guardianship.Ward(listOf("g")), Guardianship.Guardian, Guardianship.Free), roles)
        assertEquals(listOf(ALARM, ALARM, null, null), roles.map { guardianNote(ApActor.Check.State(it))?.severity })
        assertEquals(UNKNOWN, guardianNote(ApActor.Check.Unreachable)?.severity)
        assertEquals(null, guardianNote(null))
    }
}
