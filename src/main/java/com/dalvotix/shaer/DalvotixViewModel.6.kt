/*
 * Keeps a signed-in actor's feed in step with the server and tracks which notes are newly arrived
 * or cleared. liveLoop repeatedly asks for changes since feedCursor and passes the answer to
 * setCaps, then to either mergeChanges or applyFeed. hydrate does one such fetch when a stored
 * session resumes. In inbox-zero mode, refreshRound moves a round's notes into clearedNoteIds
 * before it empties newNoteIds. Token, seen ids and cleared ids are kept per actor id in their
 * stores.
 */
package com.dalvotix.shaer

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.net.C2SException
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.InboxZeroStore
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.SeenStore
import com.dalvotix.shaer.net.SessionPrefs
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DalvotixViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Passed to every inboxWaiting call and replaced by the cursor it returns, so each request
     * continues from the last answer. It is null before the first fetch.
     */
    internal var feedCursor: String? = null
    internal var homeRef: AppViewModel? = null
    internal var meldUitkomst = false
    private var openCounterpart: String? = null
    internal var server: DalvotixServer? = null
    internal val store = KeystoreTokenStore(application)
    internal val session = SessionPrefs(application)
    private val seen = SeenStore(application)
    private val inboxZeroStore = InboxZeroStore(application)
    internal var ownNotes: List<C2SNote> = emptyList()

    /** Wachttijd per live-verzoek, in seconden. */
    private val liveWaitSeconds = 0

    /** Ids van berichten die sinds de vorige keer in de feed zijn verschenen en nog niet gezien zijn. */
    var newNoteIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var inboxZero by mutableStateOf(false)
        private set

    var clearedNoteIds by mutableStateOf<Set<String>>(emptySet())
        private set

    // region Live-laag

    /**
     * Volgt de inbox met wachtende verzoeken en verwerkt elke wijziging. Bij fouten
     * wacht hij steeds twee keer zo lang, tot hoogstens een minuut.
     */
    private suspend fun liveLoop(s: DalvotixServer) {
        // Backoff in seconds, reset to 1 after any successful request. Repeated failures wait 1,
        // 2, 4, 8, 16 and 32 seconds, then 60 every time after that, because 64 is capped by
        // minOf.
        var pauze = 1L
        while (true) {
            // Checked at the top of each turn, so a cancelled job stops before it sends another
            // request.
            if (coroutineContext[Job]?.isActive != true) return
            // The loop ends quietly when no token is stored for this actor.
            val token = store.loadToken(s.actorId) ?: return
            try {
                val begin = System.currentTimeMillis()
                val client = DalvotixClient(s, token)
                val verse = client.inboxWaiting(feedCursor, liveWaitSeconds, true)
                pauze = 1L
                feedCursor = verse.cursor
                // Geen wijziging en meteen terug: even wachten voor het volgende verzoek.
                if (!verse.changed && System.currentTimeMillis() - begin < 2000) {
                    delay(10_000)
                }
                if (verse.changed) {
                    setCaps(verse.caps)
                    // A partial answer is merged in, and then the conversation list and any open
                    // conversation are reloaded. Otherwise the notes go to applyFeed together with
                    // ownNotes.
                    if (verse.partial) {
                        mergeChanges(verse.notes, verse.gone, s.actorId)
                        loadConversations()
                        openCounterpart?.let { loadConversation(it, reset = false) }
                    } else {
                        applyFeed(ownNotes, verse.notes, s.actorId)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: C2SException) {
                // An expired token is deleted and the phase moves to sign-in, which ends the loop
                // for good.
                if (e.expired) {
                    store.deleteToken(s.actorId); setPhase(Phase.NeedsSignIn(s)); return
                }
                delay(1_000 * pauze)
                pauze = minOf(pauze * 2, 60)
            } catch (e: Exception) {
                delay(1_000 * pauze)
                pauze = minOf(pauze * 2, 60)
            }
        }
    }

    fun markArrivalSeen(id: String) {
        newNoteIds = newNoteIds - id
    }

    fun markArrivalsSeen() {
        newNoteIds = emptySet()
    }

    /**
     * This does nothing without a server. Switching the mode off also brings back the cleared
     * notes.
     */
    fun updateInboxZero(on: Boolean) {
        val s = server ?: return
        inboxZero = on
        inboxZeroStore.setEnabled(on, s.actorId)
        if (!on) showClearedAgain()
    }

    /** Maakt weggewerkte berichten weer zichtbaar en vergeet ze in de opslag. */
    fun showClearedAgain() {
        val s = server ?: return
        clearedNoteIds = emptySet()
        inboxZeroStore.clearCleared(s.actorId)
    }

    fun refreshRound(home: AppViewModel, onDone: () -> Unit = {}) {
        clearBanner()
        meldUitkomst = true
        // Must run before markArrivalsSeen, because closing the round reads newNoteIds, which that
        // call empties.
        closeInboxZeroRound()
        markArrivalsSeen()
        refreshSession(home, onDone)
    }

    /** Zet de berichten van deze ronde bij de weggewerkte en bewaart die lijst. */
    private fun closeInboxZeroRound() {
        if (!inboxZero) return
        val s = server ?: return
        val afgerond = InboxZeroStore.roundToClear(feed.map { it.id }, newNoteIds)
        if (afgerond.isEmpty()) return
        clearedNoteIds = clearedNoteIds + afgerond
        // This round's ids are stored first, followed by earlier cleared ids not in this round, so
        // no id is stored twice.
        inboxZeroStore.saveCleared(afgerond + clearedNoteIds.filterNot { it in afgerond }, s.actorId)
    }

    internal fun loadInboxZero(actorId: String) {
        inboxZero = inboxZeroStore.enabled(actorId)
        clearedNoteIds = inboxZeroStore.loadCleared(actorId)
    }

    /**
     * Vergelijkt de feed met wat eerder gezien is: onbekende berichten van anderen
     * worden nieuw, en de gezien-lijst wordt bijgewerkt.
     */
    private fun noteArrivals(own: List<C2SNote>, actorId: String) {
        // A null result means no list was saved for this actor yet. Nothing is then marked new, so
        // the first load does not flag the whole feed.
        val opgeslagen = seen.load(actorId)
        val ids = feed.map { it.id }
        val eigen = own.map { it.id }.toSet()
        if (opgeslagen != null) {
            val gezien = opgeslagen.toSet()
            // Example: with saved ids {a, b}, feed [a, c, d] and own ids {d}, only c becomes new.
            newNoteIds = newNoteIds + ids.filter { it !in gezien && it !in eigen }
        }
        val inFeed = ids.toSet()
        // Saves the feed ids followed by older ids that have left the feed. With the example
        // above, the saved list is [a, c, d, b].
        seen.save(ids + (opgeslagen ?: emptyList()).filterNot { it in inFeed }, actorId)
        Log.i("Shaer", "feed: ${newNoteIds.size} nieuw, ${opgeslagen?.size ?: 0} al gezien, ${ids.size} in beeld")
    }

    /** Hervat een bewaarde sessie als er voor de server nog een token is. */
    fun hydrate(app: AppViewModel) {
        val s = server ?: return
        val token = store.loadToken(s.actorId) ?: return
        homeRef = app
        viewModelScope.launch {
            try {
                // A single fetch with no wait. Any failure other than cancellation falls back to
                // refreshSession.
                val verse = DalvotixClient(s, token).inboxWaiting(feedCursor, 0, false)
                feedCursor = verse.cursor
                setCaps(verse.caps)
                applyFeed(ownNotes, verse.notes, s.actorId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                refreshSession(app) {}
            }
        }
    }

    /** Stopt de live-laag en vergeet token en sessie. */
    fun signOut() {
        // The live loop is stopped first, so it cannot reload the token while the session is being
        // cleared.
        stopLive()
        server?.let { store.deleteToken(it.actorId) }
        store.clearPending()
        session.clearSession()
        server = null
        setPhase(Phase.Disconnected)
    }

    // endregion
}
