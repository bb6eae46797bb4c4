/*
 * Holds the Compose-observable state for a messaging and guardian client, and turns UI calls into
 * network calls. Each action reads the optional server, loads that actor's token from the keystore
 * store, builds a DalvotixClient and launches the work in viewModelScope. Results come back either
 * through callbacks or by assigning state fields. Every state field is a mutableStateOf backing
 * behind a property, so each assignment of a whole new value triggers recomposition. The guardian
 * refresh must run before the validity check, because the check reads the guardianUris that the
 * refresh writes.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.PendingOutgoingFollow
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.Caps
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.QuotedPost
import com.dalvotix.shaer.net.ThreadRead
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class DalvotixViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Tokens are looked up by the current server's actorId on every call, so a token change takes
     * effect on the next action without rebuilding anything.
     */
    internal val store = KeystoreTokenStore(application)
    /**
     * A null server means no session: each action checks this first and either returns early or
     * hands its callback a fallback.
     */
    internal var server: DalvotixServer? = null
    /** The conversation the user currently has open. */
    private var openCounterpart: String? = null

    /** Send a message to [counterpart]; on success the feed and the conversation are reloaded. */
    fun message(counterpart: String, text: String, replyTo: String?, attachments: List<JSONObject>,
                onDone: (Boolean) -> Unit) {
        // The parent is computed synchronously at call time from the open conversation, the target
        // counterpart, the id of the last note in openHistory (null when it is empty) and replyTo.
        // It therefore reflects the screen as it was when the user hit send.
        val parent = parentFor(openCounterpart, counterpart, openHistory.lastOrNull()?.id, replyTo)
        // The first lambda receives the success flag. The feed and the conversation reload only on
        // success, while onDone is always called with the flag.
        act({ ok ->
            if (ok) {
                loadFeed()
                loadConversation(counterpart, false)
            }
            onDone(ok)
        }) {
            it.message(text, parent, counterpart, attachments)
        }
    }

    /** The history of [note]; without a server, just the note itself. */
    fun history(note: C2SNote, onResult: (List<C2SNote>) -> Unit) {
        // Without a server the callback runs synchronously with a one-item list. Unlike
        // loadQueues, a missing token does not stop the request; it is passed on as null.
        val srv = server ?: run { onResult(listOf(note)); return }
        val token = store.loadToken(srv.actorId)
        viewModelScope.launch {
            // Any exception falls back to the note alone, so a failure looks the same as a note
            // with no further history.
            val notes = runCatching { DalvotixClient(srv, token).history(note) }.getOrElse { listOf(note) }
            onResult(notes)
        }
    }

    /** Preview card for a linked post; null without a server or on failure. */
    fun cardPreview(url: String, onResult: (QuotedPost?) -> Unit) {
        val srv = server ?: run { onResult(null); return }
        val token = store.loadToken(srv.actorId)
        viewModelScope.launch {
            // Exceptions become null, the same result as having no server, so the caller cannot
            // tell these cases apart.
            onResult(runCatching { DalvotixClient(srv, token).cardPreview(url) }.getOrNull())
        }
    }

    /** Load the thread at [uri]; null without a server or on failure. */
    fun loadThread(uri: String, onResult: (ThreadRead?) -> Unit) {
        val srv = server ?: run { onResult(null); return }
        val token = store.loadToken(srv.actorId)
        viewModelScope.launch {
            onResult(runCatching { DalvotixClient(srv, token).thread(uri) }.getOrNull())
        }
    }

    /**
     * Lists exposed this way must be replaced, not mutated, for Compose to notice; the setter is
     * internal so only this module can assign.
     */
    private val friendsState = mutableStateOf(emptyList<Friend>())
    var friends: List<Friend>
        get() = friendsState.value
        internal set(value) { friendsState.value = value }
    private val capsState = mutableStateOf<Caps?>(null)
    var caps: Caps?
        get() = capsState.value
        internal set(value) { capsState.value = value }
    private val guardianUrisState = mutableStateOf(emptyList<String>())
    var guardianUris: List<String>
        get() = guardianUrisState.value
        internal set(value) { guardianUrisState.value = value }
    private val offersState = mutableStateOf<List<com.dalvotix.shaer.model.PendingOffer>>(emptyList())
    var offers: List<com.dalvotix.shaer.model.PendingOffer>
        get() = offersState.value
        private set(value) { offersState.value = value }
    private val gateFollowsState = mutableStateOf<List<com.dalvotix.shaer.model.PendingGateFollow>>(emptyList())
    var gateFollows: List<com.dalvotix.shaer.model.PendingGateFollow>
        get() = gateFollowsState.value
        private set(value) { gateFollowsState.value = value }
    private val wardsState = mutableStateOf<List<com.dalvotix.shaer.model.Ward>>(emptyList())
    var wards: List<com.dalvotix.shaer.model.Ward>
        get() = wardsState.value
        private set(value) { wardsState.value = value }
    private val guardianStatusesState = mutableStateOf<List<com.dalvotix.shaer.model.GuardianStatus>>(emptyList())
    var guardianStatuses: List<com.dalvotix.shaer.model.GuardianStatus>
        get() = guardianStatusesState.value
        private set(value) { guardianStatusesState.value = value }
    /** This user's own help-request states, per request. */
    private val helpStatesState = mutableStateOf<List<com.dalvotix.shaer.model.HelpState>>(emptyList())
    /**
     * Unlike the other state fields, this setter is public, so UI code may overwrite the help
     * states directly.
     */
    var helpStates: List<com.dalvotix.shaer.model.HelpState>
        get() = helpStatesState.value
        set(value) { helpStatesState.value = value }

    /** Whether help-request fan-out is complete; requests without a known
        state count as open until it is. */
    private val helpOpenCompleteState = mutableStateOf(false)
    var helpOpenComplete: Boolean
        get() = helpOpenCompleteState.value
        set(value) { helpOpenCompleteState.value = value }

    /**
     * The first match wins; a later entry with the same noteUri is ignored.
     */
    fun helpState(noteUri: String): com.dalvotix.shaer.model.HelpState? =
        helpStates.firstOrNull { it.noteUri == noteUri }

    /** Whether the note's help request is still open: without a known state
        this follows `helpOpenComplete`, otherwise the request must be open and
        not from a former ward. */
    fun helpOpen(note: C2SNote): Boolean {
        // With no known state, the result is the inverse of helpOpenComplete: false gives open
        // (true), and true gives closed.
        val st = helpState(note.id) ?: return !helpOpenComplete
        // A request from a former ward counts as closed even when its state says open.
        return st.open && !st.formerWard
    }

    /** Mark a help request for a ward as handled or not, then refresh the
        queues on success. */
    fun markHelp(noteUri: String, ward: String, handled: Boolean,
                 onDone: (Boolean) -> Unit = {}) =
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) {
            // On success the queues reload before onDone runs.
            it.markHelp(noteUri, ward, handled)
        }

    private val followOutcomesState =
        mutableStateOf<Map<String, com.dalvotix.shaer.model.FollowOutcome>>(emptyMap())
    var followOutcomes: Map<String, com.dalvotix.shaer.model.FollowOutcome>
        get() = followOutcomesState.value
        private set(value) { followOutcomesState.value = value }
    private val outgoingFollowsState = mutableStateOf<List<PendingOutgoingFollow>>(emptyList())
    var outgoingFollows: List<PendingOutgoingFollow>
        get() = outgoingFollowsState.value
        private set(value) { outgoingFollowsState.value = value }
    private val lapsesState = mutableStateOf<List<com.dalvotix.shaer.model.PendingLapse>>(emptyList())
    var lapses: List<com.dalvotix.shaer.model.PendingLapse>
        get() = lapsesState.value
        private set(value) { lapsesState.value = value }
    private val guardianValiditySt =
        mutableStateOf<Map<String, ApActor.Check>>(emptyMap())
    var guardianValidity: Map<String, ApActor.Check>
        get() = guardianValiditySt.value
        private set(value) { guardianValiditySt.value = value }

    /**
     * While this map is empty, loadQueues does nothing and hasQueues is false.
     */
    internal var queueUrls: Map<String, String> = emptyMap()
    val hasQueues get() = queueUrls.isNotEmpty()

    /** Help requests in the feed from other actors. */
    val escalations: List<C2SNote>
        get() = feed.filter { it.helpRequest && it.author != myActorId }

    /** Load the queue collections (needs a token and known queue URLs). */
    fun loadQueues() {
        // Each guard below returns silently with no callback, so callers get no signal that
        // nothing happened.
        val srv = server ?: return
        val token = store.loadToken(srv.actorId) ?: return
        if (queueUrls.isEmpty()) return
            viewModelScope.launch { loadQueuesNow(DalvotixClient(srv, token)) }
    }

    /** Refresh the guardian list and whether its entries still check out. */
    fun refreshGuardianChecks() {
        // A missing server or token skips both the guardian refresh and the validity check.
        val srv = server ?: return
        val token = store.loadToken(srv.actorId) ?: return
            viewModelScope.launch {
                val client = DalvotixClient(srv, token)
                // The refresh runs first so the validity check covers the new list; if the refresh
                // fails, the old list is checked instead.
                refreshGuardians(client)
                checkGuardianValidity(client)
            }
    }

    /** Re-read this actor's guardians; failures leave the list unchanged. */
    internal suspend fun refreshGuardians(client: DalvotixClient) {
        // Failures are swallowed, and the guardian list changes only when the actor read succeeds.
        runCatching { client.actor(true) }
            .onSuccess { guardianUris = it.guardians }
    }

    /** Check every guardian and offered candidate, each distinct non-empty URI once. */
    internal suspend fun checkGuardianValidity(client: DalvotixClient) {
        // Example: guardians [a, ""] and offer candidates [a, b] give [a, b], so each URI is
        // checked once.
        val uris = (guardianUris + offers.map { it.candidate })
            .filter { it.isNotEmpty() }
            .distinct()
        // An empty set clears the map, so entries for removed guardians do not linger.
        if (uris.isEmpty()) {
            guardianValidity = emptyMap()
            return
        }
        // The checks run concurrently and the map is assigned once, only after all of them finish.
        // If any check throws, the scope fails and the old map stays.
        guardianValidity = coroutineScope {
            uris.map { uri -> async { uri to client.check(uri) } }.awaitAll().toMap()
        }
    }
}
