/*
 * Covers the model rules under the people and conversation views: grouping notes into
 * conversations, keys built from recipient lists, follow states mapped to outcomes, and relations
 * derived in AppViewModel. The relation test feeds following, followers and an orbit set through
 * applyConnectedAccount, then changes the orbit with markOrbit. It reads the derived lists again
 * after that change.
 */
package com.dalvotix.shaer

import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.ConversationKey
import com.dalvotix.shaer.model.FollowOutcome
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.Relation
import com.dalvotix.shaer.model.conversationsFrom
import com.dalvotix.shaer.model.followOutcomeOf
import com.dalvotix.shaer.net.C2SNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under conversations and following. */
class PeopleRulesTest {
    private val me = "https://h/users/alice"
    private val bob = "https://h/users/bob"
    private val carol = "https://h/users/carol"

    /**
     * The id fills both of the first two fields, and second is one digit of the timestamp, so it
     * must stay within 0..9; it is what orders the notes.
     */
    private fun note(id: String, author: String, second: Int, to: List<String>, key: String? = null) =
        C2SNote(id, id, null, "2024-01-01T00:00:0$second.000Z", author = author, recipients = to, conversationKey = key)

    /**
     * Traced: b0, b1 and a1 share key bob and form one conversation, oldest first. c1 forms the
     * group keyed "bob carol". a2 has no key and goes to carol, with my followers collection
     * ignored. "self" is addressed only to me and forms none. Conversations come newest first by
     * their latest note: carol at 5, the group at 3, bob at 2.
     */
    @Test fun conversationsGoByKeyOrCounterpartNewestFirst() {
        val notes = listOf(
            note("b1", bob, 1, listOf(me), key = bob),
            note("a1", me, 2, listOf(bob), key = bob),
            note("c1", carol, 3, listOf(me, bob), key = "$bob $carol"),
            note("a2", me, 5, listOf(carol, "$me/followers")),
            note("b0", bob, 0, listOf(me), key = bob),
            note("self", me, 6, listOf(me)),
        )
        val found = conversationsFrom(notes, me)
        assertEquals(listOf(carol, "$bob $carol", bob), found.map { it.counterpart })
        assertEquals(listOf("b0", "b1", "a1"), found[2].notes.map { it.id })
        assertEquals(listOf(false, true, false), found.map { it.isGroup })
        assertEquals(listOf(bob, carol), found[1].participants)
        // With an empty own id, nothing is grouped.
        assertTrue(conversationsFrom(notes, "").isEmpty())

        // Given carol before bob plus a followers collection, the key drops the collection and
        // reads bob then carol; recipients splits it back on the space.
        assertEquals("$bob $carol", ConversationKey.key(listOf(carol, bob, "$bob/followers")))
        assertEquals(listOf(bob, carol), ConversationKey.recipients("$bob $carol"))
        assertEquals(listOf(bob), ConversationKey.recipients(bob))
    }

    @Test fun theFollowStateNamesItsOutcome() {
        assertEquals(FollowOutcome.AWAITING_GUARDIAN, followOutcomeOf("awaiting_guardian"))
        assertEquals(FollowOutcome.REFUSED_BY_GUARDIAN, followOutcomeOf("refused_by_guardian"))
        // Any other state, including accepted, pending and a missing one, counts as simply sent.
        listOf("accepted", "pending", null).forEach { assertEquals(FollowOutcome.SENT, followOutcomeOf(it)) }
    }

    /**
     * Dan and Erin appear in both lists and Bob only in following, Carol only in followers. Each
     * person shows once, listed by name. Erin would be mutual, but her orbit membership overrides
     * that.
     */
    @Test fun relationsComeFromTheFollowGraphWithTheOrbitWinning() {
        val home = AppViewModel()
        val erin = "https://h/users/erin"
        val dan = "https://h/users/dan"
        home.applyConnectedAccount(
            "alice", ApActor(me, "Person", "alice", false, emptyList(), false),
            following = listOf(Friend(bob, "Bob"), Friend(dan, "Dan"), Friend(erin, "Erin")),
            followers = listOf(Friend(dan, "Dan"), Friend(carol, "Carol"), Friend(erin, "Erin")),
            orbit = setOf(erin),
        )
        // A lambda, so each call reads home.things afresh, after markOrbit as well.
        val byName = { home.things.associate { it.name to it.relation } }
        assertEquals(listOf("Bob", "Carol", "Dan", "Erin"), home.things.map { it.name })
        assertEquals(
            mapOf("Bob" to Relation.FOLLOWING, "Carol" to Relation.FOLLOWER, "Dan" to Relation.MUTUAL, "Erin" to Relation.ORBITED),
            byName(),
        )
        assertEquals(listOf("Erin"), home.inOrbit.map { it.name })
        assertEquals(listOf("Bob", "Carol", "Dan"), home.connected.map { it.name })
        // markOrbit replaces the orbit set rather than adding to it: Bob becomes orbited and Erin
        // falls back to mutual.
        home.markOrbit(setOf(bob))
        assertEquals(Relation.ORBITED, byName()["Bob"])
        assertEquals(Relation.MUTUAL, byName()["Erin"])
    }
}
