/*
 * Holds this account's server, its two note lists and the live job, and turns user actions into
 * calls on a DalvotixClient built from the server and a token loaded from store. Queue and vote
 * actions go through act and reload the queues when they succeed. loadFeed fetches the account's
 * own notes and its incoming feed, and applyFeed merges them into the one published feed.
 * mergeChanges edits only the incoming list and republishes through applyFeed. Methods that need a
 * client report failure at once when the server or token is missing.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class DalvotixViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Must be assigned before any method that loads a token runs, because Kotlin throws when an
     * unassigned lateinit is read.
     */
    private lateinit var store: KeystoreTokenStore

    private var server: DalvotixServer? = null
    /**
     * Own and incoming notes are kept apart so that merging changes can rewrite the incoming list
     * while the own list stays as last loaded.
     */
    private var ownNotes = listOf<C2SNote>()
    private var incomingNotes = listOf<C2SNote>()

    // The running live loop, if any.
    private var liveJob: Job? = null


    /**
     * On success the queues reload before onDone gets the result; on failure only onDone runs.
     */
    fun approveFollow(id: String, onDone: (Boolean) -> Unit) =
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { it.approveFollow(id) }

    fun rejectFollow(id: String, onDone: (Boolean) -> Unit = {}) =
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { it.rejectFollow(id) }

    fun approveOutgoingFollow(id: String, onDone: (Boolean) -> Unit = {}) =
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { it.approveOutgoingFollow(id) }

    fun rejectOutgoingFollow(id: String, onDone: (Boolean) -> Unit = {}) =
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { it.rejectOutgoingFollow(id) }

    // Casts this account's vote on a ward's lapse.
    fun voteLapse(id: String, agree: Boolean, onDone: (Boolean) -> Unit = {}) =
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { it.voteLapse(id, agree) }

    // Tells the wards' servers that this account is away for the given number of days.
    fun declareAway(days: Int, onDone: (Boolean) -> Unit = {}) {
        if (wards.isEmpty()) { onDone(false); return }
        // days is widened to Long first, so the product cannot overflow Int; for example, 3 days
        // adds 259,200,000 ms.
        val untilMs = System.currentTimeMillis() + days.toLong() * 24 * 3600 * 1000
        val date = Instant.ofEpochMilli(untilMs)
            .atZone(ZoneId.systemDefault()).toLocalDate()
        // The banner and the server both get the local calendar date in the device's zone, not an
        // exact instant.
        act({ ok ->
            if (ok) setBanner("Your wards' servers know you are unavailable until $date.")
            onDone(ok)
        }) { it.declareAway(date.toString()) }
    }

    // A ward's guardians, looked up through this account's own server; empty on any failure.
    suspend fun guardiansOf(uri: String): List<String> {
        val s = server ?: return emptyList()
        val token = store.loadToken(s.actorId) ?: return emptyList()
        return try { DalvotixClient(s, token).fetchGuardians(uri) }
        catch (_: Throwable) { emptyList() }
    }

    // Sends a help request to this account's guardians.
    fun helpRequest(png: ByteArray, meta: String, quote: String?, ownWords: String,
                    onDone: (Boolean) -> Unit) {
        // These checks run before any coroutine starts, so a missing server or token fails at once
        // and sets no banner.
        val s = server ?: run { onDone(false); return }
        val token = store.loadToken(s.actorId) ?: run { onDone(false); return }
        if (guardianUris.isEmpty()) {
            setBanner("No guardians on this account.")
            onDone(false); return
        }
        viewModelScope.launch {
            val ok = try {
                DalvotixClient(s, token).requestHelp(png, meta, quote, ownWords)
            } catch (_: Throwable) {
                false
            }
            onDone(ok)
        }
    }

    // Backfills the feed from this account's server.
    fun loadFeed(onDone: (() -> Unit)? = null) {
        // Conversations reload even when there is no server or token.
        loadConversations()

        val s = server
        if (s == null) { onDone?.invoke(); return }
        val token = store.loadToken(s.actorId)
        if (token == null) { onDone?.invoke(); return }
        viewModelScope.launch {
            try {
                // Newest first by created_at, with id breaking ties, and a null date counts as an
                // empty string, so it sorts after every dated note. If this fetch throws, the feed
                // fetch is skipped and both stored lists keep their old values.
                val own = DalvotixClient(s, token).fetchTranscription().notes.sortedWith(
                    compareByDescending<C2SNote> { it.created_at ?: "" }
                        .thenByDescending { it.id }
                )
                val incoming = DalvotixClient(s, token).fetchFeed().notes.sortedWith(
                    compareByDescending<C2SNote> { it.created_at ?: "" }
                        .thenByDescending { it.id }
                )
                applyFeed(own, incoming, s.actorId)
            } catch (_: Throwable) {
                setBanner("Could not reach your server just now.")
            }
            // Runs after both success and failure.
            onDone?.invoke()
        }
    }

    // Stores both note lists and publishes their union without duplicates, newest first.
    private fun applyFeed(own: List<C2SNote>, incoming: List<C2SNote>, actorId: String) {
        ownNotes = own
        incomingNotes = incoming
        // distinctBy keeps the first copy of each id, so a note in both lists appears as its own
        // version. The stable sort keeps that order when dates are equal.
        val merged = (own + incoming).distinctBy { it.id }.sortedByDescending { it.created_at ?: "" }
        setFeed(merged)
        noteArrivals(own, actorId)
    }

    // Starts the live loop against the current server unless one is already running.
    fun startLive() {
        // A job that has finished or been cancelled no longer counts, so the loop can start again.
        if (liveJob?.isActive == true) return
        val s = server ?: return
        // The loop keeps the server it started with, even if server changes later.
        liveJob = viewModelScope.launch { liveLoop(s) }
    }

    fun stopLive() { liveJob?.cancel(); liveJob = null }

    private fun mergeChanges(verse: List<C2SNote>, weg: List<String>, actorId: String) {
        // With nothing to change, the feed is not republished.
        if (verse.isEmpty() && weg.isEmpty()) return

        // Adds or replaces the notes in verse, drops the ids in weg, and keeps the newest FEED_WINDOW.
        val byId = incomingNotes.associateBy { it.id }.toMutableMap()
        for (n in verse) byId[n.id] = n
        for (id in weg) byId.remove(id)
        applyFeed(
            ownNotes,
            byId.values.sortedByDescending { it.created_at ?: "" }.take(FEED_WINDOW),
            actorId
        )
    }

}
