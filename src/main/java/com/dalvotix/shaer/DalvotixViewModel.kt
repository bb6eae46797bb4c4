/*
 * Holds the Compose-observable state of the client screens and the actions that fill it from a
 * connected server. Properties backed by mutableStateOf recompose the UI when assigned, while
 * plain vars keep bookkeeping that does not. Most actions follow one path: read the current
 * server, stop if there is none, load that account's token from the keystore store, then launch a
 * coroutine in viewModelScope whose helper writes results back into this object. The server must
 * be set before those actions do anything, and the orbit is saved per actor id in private shared
 * preferences.
 */
package com.dalvotix.shaer

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.NiceThing
import com.dalvotix.shaer.model.Presence
import com.dalvotix.shaer.model.Relation
import com.dalvotix.shaer.net.C2SException
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.Caps
import com.dalvotix.shaer.net.ClientRegistrations
import com.dalvotix.shaer.net.IdentityStatus
import com.dalvotix.shaer.net.InboxZeroStore
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.OAuthClient
import com.dalvotix.shaer.net.SeenStore
import com.dalvotix.shaer.net.SessionPrefs
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DalvotixViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Bumped on every show and clear, so a pending timer can tell whether its banner is still the
     * current one.
     */
    internal var bannerTeken = 0
    internal var blockedUrl: String? = null
    private var browserOpened = false
    internal var feedCursor: String? = null
    internal var homeRef: AppViewModel? = null
    private var liveJob: Job? = null
    internal var meldUitkomst = false
    private var openCounterpart: String? = null
    internal var openFirstUnreadId: String? = null
    private var redirectArrived = false
    internal var server: DalvotixServer? = null

    /**
     * Starts as Disconnected; only code in this module can assign it.
     */
    var phase: Phase by mutableStateOf(Phase.Disconnected)
        internal set
    var banner: String? by mutableStateOf(null)

    var transcoding: Boolean by mutableStateOf(false)

    var launchUrl: Uri? by mutableStateOf(null)
        internal set

    internal val store = KeystoreTokenStore(app)
    internal val session = SessionPrefs(app)
    private val seen = SeenStore(app)
    private val inboxZeroStore = InboxZeroStore(app)
    internal val oauth = OAuthClient()
    internal val registrations = ClientRegistrations(app)

    internal var signInMayRetry = true

    /**
     * The locally curated orbit, kept on the device only and keyed by the
     * signed-in identity.
     */
    var orbit: Set<String> by mutableStateOf(emptySet())
        private set

    var blocked: Set<String> by mutableStateOf(emptySet())
        internal set

    /**
     * Holds one string set per actor id.
     */
    private val orbitPrefs = app.getSharedPreferences("shaer_orbit", Context.MODE_PRIVATE)

    /** Display metadata for orbited identities that are not in the friend list. */
    var hiddenProfiles: Map<String, Friend> by mutableStateOf(emptyMap())
        internal set

    var identity: IdentityStatus? by mutableStateOf(null)
        private set
    var identityLoading by mutableStateOf(false)
        private set

    var feed: List<C2SNote> by mutableStateOf(emptyList())
    var followingUris: Set<String> by mutableStateOf(emptySet())
    var followerHandles: Set<String>? by mutableStateOf(null)
    var pendingFollowHandle: String? by mutableStateOf(null)
    var pendingShare: String? by mutableStateOf(null)
    var conversationHeads: List<C2SNote> by mutableStateOf(emptyList())
    var openHistory: List<C2SNote> by mutableStateOf(emptyList())
    var openHistoryMore: String? by mutableStateOf(null)
    var openHistoryLoading by mutableStateOf(false)
    var friends: List<Friend> by mutableStateOf(emptyList())
    var caps: Caps by mutableStateOf(Caps())
    var guardianUris: List<String> by mutableStateOf(emptyList())
    /**
     * Plain fields, unlike the state-backed ones, so assigning them never triggers recomposition.
     */
    internal var queueUrls: Map<String, String> = emptyMap()
    var offers: List<String> by mutableStateOf(emptyList())
    var gateFollows: List<String> by mutableStateOf(emptyList())
    var wards: List<String> by mutableStateOf(emptyList())
    var guardianStatuses: List<String> by mutableStateOf(emptyList())
    var helpStates: List<String> by mutableStateOf(emptyList())
    var helpOpenComplete by mutableStateOf(false)
    var followOutcomes: Map<String, String> by mutableStateOf(emptyMap())
    var outgoingFollows: List<String> by mutableStateOf(emptyList())
    var lapses: List<String> by mutableStateOf(emptyList())
    var guardianValidity: Map<String, Boolean> by mutableStateOf(emptyMap())
    /**
     * Note lists kept outside Compose state; changing them alone does not redraw anything.
     */
    internal var ownNotes: List<C2SNote> = emptyList()
    internal var incomingNotes: List<C2SNote> = emptyList()
    private val FEED_WINDOW = 300
    private val liveWaitSeconds = 25
    var newNoteIds: Set<String> by mutableStateOf(emptySet())
    var inboxZero by mutableStateOf(false)
    var clearedNoteIds: Set<String> by mutableStateOf(emptySet())

    /**
     * Unless blijvend is set, the banner clears itself after five seconds. Example: banner A shown
     * with counter 1, banner B at second 3 takes counter 2; A's timer fires at second 5, sees 2
     * not 1 and leaves B, whose own timer clears it at second 8.
     */
    fun showBanner(text: String, blijvend: Boolean = false) {
        banner = text; bannerTeken++
        if (blijvend) return
        val mijn = bannerTeken
        viewModelScope.launch {
            delay(5_000)
            // Only clear OUR banner, never one shown in the meantime.
            if (bannerTeken == mijn) banner = null
        }
    }
    /**
     * The bump also stops any pending timer from clearing a banner shown after this call.
     */
    fun clearBanner() { bannerTeken++; banner = null }

    /** Short reason text for a failure. */
    internal fun reden(f: Throwable?): String = when {
        f == null -> "ok"
        f is C2SException && f.status != 0 -> "HTTP ${f.status}"
        f is C2SException && f.expired -> "401"
        else -> f.javaClass.simpleName
    }

    internal fun loadLocalOrbit() {
        // With no server there is no key, so the orbit is emptied instead of showing the previous
        // account's set.
        val id = server?.actorId ?: run { orbit = emptySet(); return }
        // The stored set is copied, since a set returned by SharedPreferences must not be
        // modified.
        orbit = orbitPrefs.getStringSet(id, emptySet())?.toSet() ?: emptySet()
    }

    private fun saveLocalOrbit() {
        val id = server?.actorId ?: return
        // Written asynchronously with apply; keyed by actor id so each account keeps its own
        // orbit.
        orbitPrefs.edit().putStringSet(id, orbit).apply()
    }

    /**
     * Does nothing until both a server and the blocked list URL are known.
     */
    private fun refreshBlocked() {
        val s = server ?: return
        val url = blockedUrl ?: return
        val token = store.loadToken(s.actorId)
        viewModelScope.launch { refreshBlockedList(s, token, url, this@DalvotixViewModel) }
    }

    /**
     * Recomputed on every read from the current orbit, friends and hiddenProfiles.
     */
    val orbitThings: List<NiceThing> get() = tiles(orbit)
    val blockedThings: List<NiceThing> get() = tiles(blocked)

    /** Orbited and blocked identities together. */
    val hidden: Set<String> get() = orbit + blocked

    /**
     * Display data comes from the friend list first, then hiddenProfiles; tiles are sorted
     * case-insensitively by display name.
     */
    private fun tiles(set: Set<String>): List<NiceThing> =
        set.map { uri ->
            val f = friends.firstOrNull { it.uri == uri } ?: hiddenProfiles[uri]
            // Without metadata the last path segment is used: "a/b/ana/" becomes "a/b/ana" and
            // then "ana".
            val name = f?.display ?: uri.trimEnd('/').substringAfterLast('/')
            // Every tile, blocked ones included, gets the ORBITED relation and OFFLINE presence.
            NiceThing(uri, name, Relation.ORBITED, Presence.OFFLINE, avatarUrl = f?.iconUrl)
        }.sortedBy { it.display.lowercase() }

    /**
     * With reset the old identity disappears at once; otherwise it stays visible while the reload
     * runs.
     */
    fun loadIdentity(reset: Boolean = false) {
        val s = server ?: return
        val token = store.loadToken(s.actorId)
        if (reset) identity = null
        identityLoading = true
        viewModelScope.launch {
            // A failed call yields null, and the elvis keeps the previous identity, so an error
            // does not blank an identity that reset left in place.
            identity = runCatching { DalvotixClient(s, token).identityStatus() }.getOrNull() ?: identity
            identityLoading = false
        }
    }

    /** Links an identity from its seed; the seed is wiped here when not connected. */
    fun linkIdentity(seed: ByteArray, onDone: (String?) -> Unit) {
        // Without a server the seed is zeroed before reporting, so the key material does not
        // linger; when connected, the array is handed to runLink.
        val s = server ?: run { seed.fill(0); onDone("Not connected.") ; return }
        val token = store.loadToken(s.actorId)
        viewModelScope.launch { runLink(s, token, seed, this@DalvotixViewModel, onDone) }
    }

    /** Forget a linked identity. */
    fun unlinkIdentity(subject: String, onDone: (String?) -> Unit) {
        // Reports "Not connected." through the callback rather than throwing; otherwise runUnlink
        // does the work and calls onDone.
        val s = server ?: run { onDone("Not connected."); return }
        val token = store.loadToken(s.actorId)
        viewModelScope.launch { runUnlink(s, token, subject, this@DalvotixViewModel, onDone) }
    }

}
