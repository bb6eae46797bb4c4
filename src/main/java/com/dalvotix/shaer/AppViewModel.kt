package com.dalvotix.shaer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.NiceThing
import com.dalvotix.shaer.model.Presence
import com.dalvotix.shaer.model.Relation

/**
 * App-wide state that survives recompositions.
 *
 * The connected account ([applyConnectedAccount]) is built from the user's actual
 * following/followers; that data is the Orbit.
 *
 * The VM keeps the raw follow graph + [orbit] membership so it can rebuild the ranked follow
 * sections on connect / membership change, and classify orbited people.
 */
class AppViewModel : ViewModel() {
    var meName by mutableStateOf("shaer")
    /** Your live AP actor document (mirror facts + guardianship). Null until queried. */
    var me by mutableStateOf<ApActor?>(null)
        private set

    /** The Orbit + ranked sections, built from your real follow graph + group membership. */
    var things by mutableStateOf<List<NiceThing>>(emptyList())
        private set

    /** Optional confirmation shown by the Orbit screen after a successful connect. */
    var banner by mutableStateOf<String?>(null)

    // Raw follow graph (the source the Orbit/sections are rebuilt from).
    private var rawFollowing: List<Friend> = emptyList()
    private var rawFollowers: List<Friend> = emptyList()
    // Identifiers of the members of your orbit. Any person here is shown as ORBITED even if your
    // follow-edges lapsed. Empty when unknown.
    private var orbit: Set<String> = emptySet()

    /**
     * Swap in the connected account (queried actor + loaded following/followers).
     * Dedupes everyone by actor uri, classifies against [orbit], and sorts the result by name.
     */
    fun applyConnectedAccount(
        username: String,
        actor: ApActor,
        following: List<Friend>,
        followers: List<Friend>,
        orbit: Set<String> = emptySet(),
    ) {
        // The raw lists and orbit are stored before building so markOrbit can later rebuild from
        // the same graph.
        rawFollowing = following
        rawFollowers = followers
        this.orbit = orbit
        meName = username
        me = actor
        things = buildOrbit(rawFollowing, rawFollowers, this.orbit)
        // Cleared on every connect, so a confirmation banner must be set after this call.
        banner = null
    }

    /**
     * Re-rank after an orbit membership change (a newly-added member counts as in the Orbit).
     */
    fun markOrbit(orbit: Set<String>) {
        // Reuses the graph from the last connect. Before any connect both lists are empty, so
        // things stays empty.
        this.orbit = orbit
        things = buildOrbit(rawFollowing, rawFollowers, orbit)
    }

    private fun buildOrbit(
        following: List<Friend>,
        followers: List<Friend>,
        orbit: Set<String>,
    ): List<NiceThing> {
        val followingUris = following.map { it.uri }.toSet()
        val followerUris = followers.map { it.uri }.toSet()
        // Dedupes by uri. When someone is in both lists, associateBy keeps the later entry, so the
        // follower copy's display name and icon win. Only people in the follow graph are listed;
        // orbit members with no edge in either list never appear.
        return (following + followers).associateBy { it.uri }.values.map { fr ->
            val rel = when {
                // Checked first, so a member counts as ORBITED with or without follow edges.
                // Example: a uri in both lists is MUTUAL, or ORBITED if it is also in orbit.
                fr.uri in orbit -> Relation.ORBITED          // orbit membership wins
                fr.uri in followingUris && fr.uri in followerUris -> Relation.MUTUAL
                fr.uri in followingUris -> Relation.FOLLOWING
                else -> Relation.FOLLOWER
            }
            NiceThing(fr.uri, fr.display, rel, Presence.OFFLINE, null, fr.iconUrl)
        }.sortedBy { it.name }
    }

    // ── Derived sections ─────────────────────────────
    val connected: List<NiceThing> get() = things.filter { it.relation != Relation.ORBITED }
    val discovered: List<NiceThing> get() = things.filter { it.isFollowable() }
    val inOrbit: List<NiceThing> get() = things.filter { it.relation == Relation.ORBITED }

    /** Guardianship role of the connected account. */
    val guardianshipLabel: String
        get() = when (me?.guardianship) {
            is ApActor.Guardianship.Ward -> "Ward"
            is ApActor.Guardianship.Guardian -> "Guardian"
            is ApActor.Guardianship.Free -> "Free"
            is ApActor.Guardianship.NotATeapot -> "Misconfigured"
            // me is null until the actor has been queried.
            null -> "Unknown"
        }

    /** Guardians a ward is bound to, as handles (empty for free / non-wards). */
    val myGuardians: List<String>
        get() = (me?.guardianship as? ApActor.Guardianship.Ward)?.guardians
            ?.map { ApActor.handleFromUri(it) } ?: emptyList()
}
