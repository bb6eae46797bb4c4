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
import android.provider.OpenableColumns
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.media.ImageNormalizer
import com.dalvotix.shaer.media.MediaLimits
import com.dalvotix.shaer.media.UploadError
import com.dalvotix.shaer.media.VideoTranscoder
import com.dalvotix.shaer.model.ApActor
import com.dalvotix.shaer.model.Conversation
import com.dalvotix.shaer.model.ConversationKey
import com.dalvotix.shaer.model.FollowOutcome
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.NiceThing
import com.dalvotix.shaer.model.PendingOffer
import com.dalvotix.shaer.model.PendingOutgoingFollow
import com.dalvotix.shaer.model.Presence
import com.dalvotix.shaer.model.Relation
import com.dalvotix.shaer.model.conversationsFrom
import com.dalvotix.shaer.model.touchesOrbit
import com.dalvotix.shaer.model.parseGateFollows
import com.dalvotix.shaer.model.parseGuardianStatuses
import com.dalvotix.shaer.model.parseHelpStates
import com.dalvotix.shaer.model.parseLapses
import com.dalvotix.shaer.model.parseOffers
import com.dalvotix.shaer.model.parseOpenComplete
import com.dalvotix.shaer.model.parseOutgoingFollows
import com.dalvotix.shaer.model.parseWards
import com.dalvotix.shaer.net.C2SException
import com.dalvotix.shaer.net.fetchGuardians
import com.dalvotix.shaer.net.queue
import com.dalvotix.shaer.net.inboxWaiting
import com.dalvotix.shaer.net.asDalvotixIdOrNull
import com.dalvotix.shaer.net.DalvotixServerDiscovery
import com.dalvotix.shaer.net.DidLookup
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.Caps
import com.dalvotix.shaer.net.ClientRegistrations
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.FoundIdentity
import com.dalvotix.shaer.net.IdentityStatus
import com.dalvotix.shaer.net.InboxZeroStore
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.OAuthClient
import com.dalvotix.shaer.net.PendingAuth
import com.dalvotix.shaer.net.Pkce
import com.dalvotix.shaer.net.QuotedPost
import com.dalvotix.shaer.net.SeenStore
import com.dalvotix.shaer.net.SessionPrefs
import com.dalvotix.shaer.net.ThreadRead
import com.dalvotix.shaer.net.Visibility
import java.io.File
import java.net.URI
import java.time.Instant
import java.time.ZoneId
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
class DalvotixViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Bumped on every show and clear, so a pending timer can tell whether its banner is still the
     * current one.
     */
    internal var bannerTeken = 0
    internal var blockedUrl: String? = null
    private var browserOpened = false
    private var liveJob: Job? = null
    private var redirectArrived = false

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

    /** Whether a failed sign-in may be started again on its own. */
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
    var followerHandles: Set<String>? by mutableStateOf(null)
    var caps: Caps by mutableStateOf(Caps())
    /**
     * Plain fields, unlike the state-backed ones, so assigning them never triggers recomposition.
     */
    internal var queueUrls: Map<String, String> = emptyMap()
    /**
     * Note lists kept outside Compose state; changing them alone does not redraw anything.
     */
    internal var ownNotes: List<C2SNote> = emptyList()
    internal var incomingNotes: List<C2SNote> = emptyList()
    private val FEED_WINDOW = 300
    private val liveWaitSeconds = 25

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
    internal fun refreshBlocked() {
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
            NiceThing(uri, name, Relation.ORBITED, Presence.OFFLINE, iconUrl = f?.iconUrl)
        }.sortedBy { it.name.lowercase() }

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
        // linger; when connected, the array is handed to the top-level linkIdentity.
        val s = server ?: run { seed.fill(0); onDone("Not connected.") ; return }
        val token = store.loadToken(s.actorId)
        viewModelScope.launch { linkIdentity(s, token, seed, this@DalvotixViewModel, onDone) }
    }

    /** Forget a linked identity. */
    fun unlinkIdentity(subject: String, onDone: (String?) -> Unit) {
        // Reports "Not connected." through the callback rather than throwing; otherwise runUnlink
        // does the work and calls onDone.
        val s = server ?: run { onDone("Not connected."); return }
        val token = store.loadToken(s.actorId)
        viewModelScope.launch { runUnlink(s, token, subject, this@DalvotixViewModel, onDone) }
    }

    /*
     * Holds the connected server and the signed-in session, and drives handle discovery, browser
     * sign-in, session restore, conversation loading and orbit and block changes. Results go into
     * Compose state that the UI reads. Sign-in runs in a fixed order: connect sets the server,
     * beginSignIn stores a pending record and then exposes launchUrl, launchConsumed marks the browser
     * as opened, and completeSignIn trades the redirect for a token. If no redirect comes back,
     * signInMaybeAbandoned discards the attempt. Each network action loads the token for the current
     * actor id, opens a short-lived DalvotixClient and closes it when done.
     */
    /**
     * Owns the network and the session: the connected server, sign-in, conversations, orbit and
     * blocks.
     */

    /**
     * Stays null until connect, restore or completeSignIn sets it, and most methods return early
     * while it is null.
     */
    internal var server: DalvotixServer? = null
    /**
     * Both flags are reset by beginSignIn. launchConsumed and completeSignIn set them, and
     * signInMaybeAbandoned reads them to decide whether an attempt was given up.
     */

    /** Looks up the identities behind [did] on [host], or on the connected server when [host] is blank. */
    fun findIdentity(did: String, host: String, onResult: (Result<List<FoundIdentity>>) -> Unit) {
        // A typed host takes priority over the connected server. When there is neither, the
        // failure is reported at once and no coroutine starts.
        val origin = originOf(host) ?: server?.origin ?: run {
            onResult(Result.failure(Exception("Type a server.")))
            return
        }
        viewModelScope.launch {
            onResult(runCatching { DidLookup(origin, did).lookup() })
        }
    }

    /**
     * An expired C2SException becomes a prompt to sign in again. Any other error shows its own
     * message, or the fallback text when it has none.
     */
    internal fun identityError(e: Exception): String =
        if (e is C2SException && e.expired) "You are signed out. Open Account to sign in again."
        else e.message ?: "Something went wrong."

    fun putInOrbit(uri: String, home: AppViewModel) {
        // Only one-to-one conversations can be put in orbit.
        if (ConversationKey.participants(uri).size > 1) return
        // The new orbit is saved before home is told, and profiles are fetched last so any missing
        // ones can be filled in.
        orbit = orbit + uri
        saveLocalOrbit()
        home.markOrbit(hidden)
        loadHiddenProfiles()
    }

    /**
     * Unlike putInOrbit, this does not touch hiddenProfiles, so cached profiles stay in place.
     */
    fun releaseFromOrbit(uri: String, home: AppViewModel) {
        orbit = orbit - uri
        saveLocalOrbit()
        home.markOrbit(hidden)
    }

    /** Hides [uri] right away, then blocks them on the server and reloads the block list. */
    fun block(uri: String, home: AppViewModel) {
        // The local set changes before the server call, so the account disappears from home even
        // while act is still running.
        blocked = blocked + uri
        home.markOrbit(hidden)
        act({ refreshBlocked() }) { client -> client.block(uri) }
    }

    fun unblock(uri: String, home: AppViewModel) {
        blocked = blocked - uri
        home.markOrbit(hidden)
        act({ refreshBlocked() }) { client -> client.unblock(uri) }
    }

    /** Fetches profiles for hidden accounts that are neither cached nor among the friends. */
    internal fun loadHiddenProfiles() {
        val server = server ?: return
        // The token may be null and is passed on unchanged.
        val token = store.loadToken(server.actorId)
        // For example, with hidden = {a, b, c}, a already cached and b a friend, only c is
        // fetched.
        val missing = hidden.filter { uri -> hiddenProfiles[uri] == null && friends.none { it.uri == uri } }
        if (missing.isEmpty()) return
        // Profiles are fetched one at a time. A failed lookup is skipped, and each success
        // updates the map on its own (LoadHiddenProfiles.kt).
        viewModelScope.launch { loadHiddenProfiles(server, token, missing, this@DalvotixViewModel) }
    }

    fun refreshSession(home: AppViewModel, onDone: () -> Unit = {}) {
        // onDone still runs when there is no server or token, so the caller is never left waiting.
        val server = server ?: run { onDone(); return }
        val token = store.loadToken(server.actorId) ?: run { onDone(); return }
        viewModelScope.launch {
            DalvotixClient(server, token).use { client ->
                client.me().onSuccess { refreshFollowing(client, this@DalvotixViewModel) }
            }
            // Runs after the client is closed, whether or not me() succeeded; the feed reload of the
            // round then calls onDone.
            home.markOrbit(hidden)
            loadFeed(onDone)
        }
    }

    /** True when a saved server has a token to restore. */
    val hasSavedSession: Boolean
        get() {
            // Both a saved server and a token for its actor are needed.
            val saved = session.savedServer() ?: return false
            return store.loadToken(saved.actorId) != null
        }

    /** Reattaches to the saved server, then loads the account. */
    fun restore(home: AppViewModel) {
        val saved = session.savedServer() ?: return
        val token = store.loadToken(saved.actorId) ?: return
        // The server and phase are set before any network check, so the UI shows the account as
        // connected straight away.
        server = saved
        phase = Phase.Connected(saved)
        viewModelScope.launch {
            val client = DalvotixClient(saved, token)
            try {
                // Any failure of me(), not only an expired token, leads to signOut.
                val me = client.me().getOrNull()
                if (me == null) {
                    // The saved token no longer works.
                    signOut()
                    return@launch
                }
                // The home model gets the account once refreshFollowing has its follow graph.
                homeRef = home
                loadLocalOrbit()
                loadInboxZero(saved.actorId)
                loadFeed()
                // This child coroutine gets its own client because the outer client is closed in
                // the finally block as soon as the parent body returns.
                launch { refreshFollowing(DalvotixClient(saved, token), this@DalvotixViewModel) }
            } finally { client.close() }
        }
    }

    /** Resolves [handle] to its server. */
    fun connect(handle: String) {
        // Phase and banner reset synchronously, before discovery starts.
        phase = Phase.Discovering
        banner = null
        viewModelScope.launch {
            // On both failure paths only the banner changes, and phase is left as Discovering.
            handle.asDalvotixIdOrNull()?.let { id ->
                runCatching { DalvotixServerDiscovery(id).discover() }
                    .onSuccess {
                        server = it
                        phase = Phase.NeedsSignIn(it)
                    }
                    .onFailure { banner = this@DalvotixViewModel.friendly(it) }
            } ?: run {
                banner = "That does not look like a Dalvotix id."
            }
        }
    }

    /** Starts the app sign-in against the connected server. */
    fun beginSignIn(mayRetry: Boolean = true) {
        // Without a connected server the call does nothing.
        val server = server ?: return
        phase = Phase.SigningIn(server)
        browserOpened = false
        redirectArrived = false
        signInMayRetry = mayRetry
        viewModelScope.launch {
            // The token is empty because no account is signed in yet.
            DalvotixClient(server, "").use { client ->
                client.beginAppSignIn()
                    // Do not launch a tab at a URL the server never minted.
                    .onFailure { reject(friendly(it)) }
                    .onSuccess { begun ->
                        try {
                            // Store the pending sign-in before the browser opens.
                            store.savePending(
                                PendingAuth(
                                    actorId = server.actorId,
                                    clientId = begun.clientId,
                                    verifier = begun.codeVerifier,
                                    state = begun.state,
                                    registration = server.registrationEndpoint,
                                    remembered = begun.remembered,
                                    server = server,
                                ),
                            )
                        } catch (_: Exception) {
                            // The pending sign-in could not be stored.
                            reject(
                                "Could not secure your sign-in on this device. " +
                                    "Check that the screen is unlocked, then try again.",
                            )
                            // Returning here skips setting launchUrl, so no browser opens for an
                            // attempt whose state was not stored.
                            return@launch
                        }
                        // Set only after the pending record is saved, so the later redirect always
                        // has the state and verifier it needs.
                        launchUrl = begun.launchUrl
                    }
            }
        }
    }

    /** A begun sign-in: the URL for the browser and what its redirect is checked against. */
    internal data class AppSignIn(
        val launchUrl: Uri, val state: String, val codeVerifier: String, val clientId: String, val remembered: Boolean,
    )

    /** A finished sign-in: the account's bearer token. */
    internal data class AppSignedIn(val token: String)

    /**
     * Registers this app with the server once per registration endpoint, then makes the PKCE pair
     * and the state that go into the authorize URL.
     */
    private suspend fun DalvotixClient.beginAppSignIn(): Result<AppSignIn> = runCatching {
        if (!server.supportsC2S) throw C2SException("This server does not offer sign-in for apps.")
        val (clientId, remembered) = oauth.clientFor(server.registrationEndpoint!!, registrations)
        val pkce = Pkce.generate()
        val state = Pkce.generate().verifier
        AppSignIn(
            oauth.authorizeUrl(server.authorizationEndpoint!!, clientId, pkce.challenge, state),
            state, pkce.verifier, clientId, remembered,
        )
    }

    /**
     * Trades the redirect's code for a token once its state matches the stored one. An OAuth error
     * that says the registration is gone forgets it, so the next sign-in registers anew.
     */
    private suspend fun DalvotixClient.exchangeAppSignIn(
        redirect: Uri, expectedState: String, codeVerifier: String, clientId: String,
    ): Result<AppSignedIn> = runCatching {
        redirect.getQueryParameter("error")?.let { throw C2SException("Sign-in refused: $it", reason = it) }
        if (redirect.getQueryParameter("state") != expectedState) {
            throw C2SException("That sign-in did not start here. Try again.")
        }
        val code = redirect.getQueryParameter("code") ?: throw C2SException("The server sent no sign-in code.")
        val endpoint = server.tokenEndpoint ?: throw C2SException("This server has no token endpoint.")
        AppSignedIn(oauth.exchange(endpoint, code, clientId, codeVerifier))
    }.onFailure { e ->
        clientToForget(store.loadPending(), (e as? C2SException)?.reason.orEmpty(), cancelled = false)
            ?.let(registrations::forget)
    }

    /** A sign-in that did not work out: says why, and offers sign-in again on the same server. */
    private fun reject(message: String) {
        banner = message
        (server ?: store.loadPending()?.server)?.let { phase = Phase.NeedsSignIn(it) }
    }

    /** A failure in words for the banner: the client's own sentence, else what kind of trouble. */
    internal fun friendly(e: Throwable): String = when (e) {
        is C2SException -> e.message ?: reden(e)
        is java.io.IOException -> "Could not reach that server."
        else -> e.message ?: "Something went wrong."
    }

    /** Called once the browser has taken the sign-in URL. */
    fun launchConsumed() {
        // Clearing the URL leaves the UI nothing more to open for this attempt.
        launchUrl = null
        browserOpened = true
    }

    /**
     * Called when the sign-in screen shows again without a redirect. If the sign-in was
     * abandoned, its pending state is dropped and sign-in is offered again.
     */
    fun signInMaybeAbandoned() {
        // This only acts while signing in against a known server, and only when abandoned()
        // decides from the two flags.
        val signingIn = phase as? Phase.SigningIn ?: return
        val server = signingIn.server
        if (!abandoned(browserOpened, redirectArrived)) return
        // Drop the client registration the abandoned sign-in left behind.
        clientToForget(store.loadPending(), reason = "", cancelled = true)
            ?.let(registrations::forget)
        // Cleared only after clientToForget has read the pending record.
        store.clearPending()
        browserOpened = false
        // Sign-in is offered again against the same server.
        phase = Phase.NeedsSignIn(server)
    }

    /** Trades the sign-in redirect for a token and connects to the account. */
    fun completeSignIn(redirect: Uri) {
        // Set before the pending check, so a later signInMaybeAbandoned sees the redirect even
        // when there was no pending record.
        redirectArrived = true
        // A redirect with no stored pending record is ignored.
        val pending = store.loadPending() ?: return
        viewModelScope.launch {
            // The client is built from the pending record, not from the server field.
            DalvotixClient(pending.asServer(), "").use { client ->
                client.exchangeAppSignIn(
                    redirect = redirect,
                    expectedState = pending.state,
                    codeVerifier = pending.verifier,
                    clientId = pending.clientId,
                ).onFailure {
                    // A registration the server no longer knows is forgotten by then, so a sign-in
                    // that may retry starts once more on its own and registers anew.
                    if (signInMayRetry && server != null && OAuthClient.clientGone((it as? C2SException)?.reason)) {
                        beginSignIn(mayRetry = false)
                    } else reject(friendly(it))
                }
                    .onSuccess { accepted ->
                        val served = pending.asServer()
                        // The token is stored under the actor id before the server is saved, so
                        // hasSavedSession only finds a server that already has its token.
                        store.saveToken(served.actorId, accepted.token)
                        session.saveSession(served.username, served)
                        store.clearPending()
                        server = served
                        phase = Phase.Connected(served)
                        loadLocalOrbit()
                        loadInboxZero(served.actorId)
                        // This is a second client carrying the new token. The finally block closes
                        // it even if loading fails.
                        val authed = DalvotixClient(served, accepted.token)
                        try {
                            authed.me().onSuccess { me ->
                                loadFeed()
                                refreshFollowing(authed, this@DalvotixViewModel)
                            }
                        } finally {
                            authed.close()
                        }
                    }
            }
        }
    }

    /** Actor URIs the signed-in account follows. */
    var followingUris by mutableStateOf<Set<String>>(emptySet())

    var pendingFollowHandle by mutableStateOf<String?>(null)

    var pendingShare by mutableStateOf<SharedIn?>(null)

    /** The signed-in actor, or empty when there is none. */
    val myActorId: String get() = server?.actorId ?: ""

    /** Conversations built from the heads, without those that touch a hidden person. */
    val conversations: List<Conversation>
        get() = conversationsFrom(conversationHeads, myActorId).filterNot { touchesOrbit(it.counterpart, hidden) }

    /** Latest notes from the server, one per counterpart. */
    var conversationHeads by androidx.compose.runtime.mutableStateOf<List<C2SNote>>(emptyList())
        internal set

    /** Notes of the open conversation, oldest first. */
    var openHistory by androidx.compose.runtime.mutableStateOf<List<C2SNote>>(emptyList())
        internal set
    /**
     * The cursor for the next older page. When it is null, loadMoreConversation has nothing to
     * fetch.
     */
    var openHistoryMore by androidx.compose.runtime.mutableStateOf<String?>(null)
        internal set
    var openHistoryLoading by androidx.compose.runtime.mutableStateOf(false)
        internal set

    /**
     * onDone runs on every path: straight away when there is no server, otherwise once the
     * heads are read (loadConversations.kt).
     */
    fun loadConversations(onDone: () -> Unit = LoadConversationsNoop) {
        val server = server ?: run { onDone(); return }
        val token = store.loadToken(server.actorId)
        viewModelScope.launch { loadConversations(server, token, onDone, this@DalvotixViewModel) }
    }

    /** The counterparts holding unread messages, each with their unread-wave flag. */
    val unreadFor: Map<String, Pair<Int, Boolean>>
        get() = conversationsFromHeadsUnread()

    /**
     * For each visible conversation, the newest note with an unread count or wave supplies the
     * pair. Example: a head with unread 2 and no wave gives counterpart to (2, false).
     */
    private fun conversationsFromHeadsUnread(): Map<String, Pair<Int, Boolean>> =
        conversations.mapNotNull { c ->
            val head = c.notes.lastOrNull { it.unread > 0 || it.unreadWave }
            head?.let { c.counterpart to (it.unread to it.unreadWave) }
        }.toMap()

    /** Clears the open conversation's unread state on the server, then refreshes the index. */
    fun markConversationRead(other: String) {
        val server = server ?: return
        // Uses the newest note written by someone else. With no such note nothing is sent, and the
        // index reloads only after the server accepts.
        val newest = openHistory.lastOrNull { it.author != myActorId } ?: return
        val token = store.loadToken(server.actorId)
        viewModelScope.launch {
            DalvotixClient(server, token).use { client ->
                client.markConversationRead(upTo = newest.id).onSuccess { loadConversations() }
            }
        }
    }

    /**
     * Leaves openHistory and the paging cursor as they are.
     */
    fun closeConversation() {
        openCounterpart = null
        openFirstUnreadId = null
    }

    /** Id of the oldest unread note in the open conversation, when it is known. */
    var openFirstUnreadId: String? = null
        internal set
    private var openCounterpart: String? = null

    /** Loads the newest history page for one counterpart, oldest first on display. */
    fun loadConversation(other: String, reset: Boolean = true) {
        val server = server ?: return
        val token = store.loadToken(server.actorId)
        openCounterpart = other
        // Without reset, the fetched page is added after the history already shown.
        if (reset) { openHistory = emptyList(); openHistoryMore = null; openFirstUnreadId = null }
        // The badge count is read from the current heads before the reload.
        val unread = if (reset) (unreadFor[other]?.first ?: 0) else 0
        openHistoryLoading = true
        // The page, the next cursor, the oldest unread and the read mark are worked out in
        // loadConversation.kt, which also clears the loading flag.
        viewModelScope.launch { loadConversation(server, token, other, this@DalvotixViewModel, reset, unread) }
    }

    /** Older page for the open thread, prepended above what is already shown. */
    fun loadMoreConversation() {
        val server = server ?: return
        // With no cursor, there is no older page to load.
        val cursor = openHistoryMore ?: return
        val token = store.loadToken(server.actorId)
        openHistoryLoading = true
        // On failure, history and cursor stay unchanged and no banner is shown; the flag is
        // cleared whether or not the page arrived (LoadMoreConversation.kt).
        viewModelScope.launch { loadMoreConversation(server, token, cursor, this@DalvotixViewModel) }
    }

    /*
     * Holds the Compose-observable state for a messaging and guardian client, and turns UI calls into
     * network calls. Each action reads the optional server, loads that actor's token from the keystore
     * store, builds a DalvotixClient and launches the work in viewModelScope. Results come back either
     * through callbacks or by assigning state fields. Every state field is a mutableStateOf backing
     * behind a property, so each assignment of a whole new value triggers recomposition. The guardian
     * refresh must run before the validity check, because the check reads the guardianUris that the
     * refresh writes.
     */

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
    private val guardianValidityState =
        mutableStateOf<Map<String, ApActor.Check>>(emptyMap())
    var guardianValidity: Map<String, ApActor.Check>
        get() = guardianValidityState.value
        private set(value) { guardianValidityState.value = value }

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

    /** Reloads the account, its queues and its guardians' standing, as a Refresh button asks. */
    fun refresh() {
        homeRef?.let { refreshSession(it) }
        loadQueues()
        refreshGuardianChecks()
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

    /*
     * Keeps offer, guardian, help, follow and ward lists for the UI by fetching queue URLs from
     * queueUrls and passing each response to a matching parser and setter. User actions run through
     * act, which reports a Boolean result. Most successful actions reload the queues so the lists
     * reflect the change. queueUrls must be filled before loading, and homeRef is needed only if
     * accepted offers should also refresh that model.
     */
    /**
     * When set, a successful acceptOffer also passes it to refreshSession; when null, that step is
     * skipped.
     */
    internal var homeRef: AppViewModel? = null

    // Reads each queue the layout names, one after another; a failed read leaves that list unchanged.
    internal suspend fun loadQueuesNow(client: DalvotixClient) {
        // One fetch feeds both offers and lapses; only the fetch is inside runCatching, so a
        // throwing parser is not absorbed here.
        queueUrls["offers"]?.let { url ->
            runCatching { client.queue(url) }.onSuccess { c ->
                offers = parseOffers(c)
                lapses = parseLapses(c)
            }
        }
        queueUrls["guardians"]?.let { url -> runCatching { parseGuardianStatuses(client.queue(url)) }.onSuccess { guardianStatuses = it } }
        queueUrls["help"]?.let { url ->
            runCatching { client.queue(url) }.onSuccess { c ->
                helpStates = parseHelpStates(c)
                helpOpenComplete = parseOpenComplete(c)
            }
        }
        queueUrls["follows"]?.let { url -> runCatching { parseGateFollows(client.queue(url)) }.onSuccess { gateFollows = it } }
        queueUrls["outgoingFollows"]?.let { url -> runCatching { parseOutgoingFollows(client.queue(url)) }.onSuccess { outgoingFollows = it } }
        queueUrls["wards"]?.let { url -> runCatching { parseWards(client.queue(url)) }.onSuccess { wards = it } }
    }

    fun acceptOffer(offer: PendingOffer, onDone: (Boolean) -> Unit = {}) {
        // Only a candidate that is ready to commit hands over its own inbox.
        val organizerInbox = if (offer.iAmCandidate && offer.readyToCommit) myActorId + "/inbox" else null
        // onDone receives the result whether or not the reload runs; the reload re-reads the
        // account, so its role is the new one.
        act({ ok -> if (ok) { loadQueues(); homeRef?.let { refreshSession(it) } }; onDone(ok) }) {
            acceptOfferRequest(it, offer, organizerInbox)
        }
    }

    fun rejectOffer(id: String, onDone: (Boolean) -> Unit = {}) {
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { rejectOfferRequest(it, id) }
    }

    fun proposeGate(ward: String, feature: String, allow: Boolean, onDone: (Boolean) -> Unit = {}) {
        act({ ok -> if (ok) loadQueues(); onDone(ok) }) { proposeGateRequest(it, ward, feature, allow) }
    }

    fun askForGate(feature: String, onDone: (Boolean) -> Unit = {}) {
        // Unlike the other actions, success does not reload the queues.
        act({ ok -> onDone(ok) }) { askForGateRequest(it, feature, this) }
    }

    // The queue answers go out through the outbox: Accept or Reject of the item, an Offer of a
    // gated setting, or a note to the guardians asking for one.
    private suspend fun acceptOfferRequest(client: DalvotixClient, offer: PendingOffer, organizerInbox: String?) =
        client.acceptObject(offer.id, organizerInbox)

    private suspend fun rejectOfferRequest(client: DalvotixClient, id: String) = client.rejectObject(id)

    private suspend fun proposeGateRequest(client: DalvotixClient, ward: String, feature: String, allow: Boolean) =
        client.proposeGate(ward, feature, allow)

    private suspend fun askForGateRequest(client: DalvotixClient, feature: String, model: DalvotixViewModel) =
        client.askForGate(feature, model.guardianUris)

    /*
     * Holds this account's server, its two note lists and the live job, and turns user actions into
     * calls on a DalvotixClient built from the server and a token loaded from store. Queue and vote
     * actions go through act and reload the queues when they succeed. loadFeed fetches the account's
     * own notes and its incoming feed, and applyFeed merges them into the one published feed.
     * mergeChanges edits the incoming list, drops deleted ids from both, and republishes through
     * applyFeed. Methods that need a client report failure at once when the server or token is
     * missing.
     */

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
        // The own and incoming legs, and what a failure of both says, are in LoadFeed.kt; it
        // calls onDone after both success and failure.
        viewModelScope.launch { loadFeed(s, token, this@DalvotixViewModel, onDone) }
    }

    // Stores both note lists and publishes their union without duplicates, newest first.
    internal fun applyFeed(own: List<C2SNote>, incoming: List<C2SNote>, actorId: String) {
        ownNotes = own
        incomingNotes = incoming
        // distinctBy keeps the first copy of each id, so a note in both lists appears as its own
        // version. The stable sort keeps that order when dates are equal.
        val merged = (own + incoming).distinctBy { it.id }.sortedByDescending { it.published ?: "" }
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

        // Adds or replaces the notes in verse, drops the ids in weg from both legs, and keeps the
        // newest FEED_WINDOW.
        val byId = incomingNotes.associateBy { it.id }.toMutableMap()
        for (n in verse) byId[n.id] = n
        for (id in weg) byId.remove(id)
        applyFeed(
            ownNotes.filter { it.id !in weg },
            byId.values.sortedByDescending { it.published ?: "" }.take(FEED_WINDOW),
            actorId
        )
    }

    /*
     * Keeps a signed-in actor's feed in step with the server and tracks which notes are newly arrived
     * or cleared. liveLoop repeatedly asks for changes since feedCursor and passes the answer to
     * setCaps, then to either mergeChanges or applyFeed. hydrate does one such fetch when a stored
     * session resumes. In inbox-zero mode, refreshRound moves a round's notes into clearedNoteIds
     * before it empties newNoteIds. Token, seen ids and cleared ids are kept per actor id in their
     * stores.
     */

    /**
     * Passed to every inboxWaiting call and replaced by the cursor it returns, so each request
     * continues from the last answer. It is null before the first fetch.
     */
    internal var feedCursor: String? = null
    internal var meldUitkomst = false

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
                // for good; an account signed out meanwhile stays signed out.
                if (e.expired) {
                    store.deleteToken(s.actorId); if (server == s) setPhase(Phase.NeedsSignIn(s)); return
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
    fun hydrate(home: AppViewModel) {
        val s = server ?: return
        val token = store.loadToken(s.actorId) ?: return
        homeRef = home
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
                refreshSession(home) {}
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

    /*
     * Posts, deletes posts and uploads attachments for whichever server is set, using a per-actor
     * token from the keystore-backed store. Posting and deleting run through act, which reports a
     * Boolean to onDone; a successful delete also filters the post out of feed. Attaching needs both a
     * server and a stored token for its actor, or onDone gets null at once. The upload then runs on
     * viewModelScope with blocking work on Dispatchers.IO, sets banner when it fails, and hands onDone
     * either a descriptor or null.
     */

    /** Post a message. [visibility] defaults to FRIENDS; [recipients] narrows
     *  it — see Visibility.
     *  [html] is the rich body when the author used formatting; null for plain text.
     *  [attachments] are already-uploaded media descriptors (from
     *  attachBytes/attachFromUri). */
    fun post(
        text: String,
        visibility: Visibility = Visibility.FRIENDS,
        recipients: List<String> = emptyList(),
        html: String? = null,
        attachments: List<JSONObject> = emptyList(),
        onDone: (Boolean) -> Unit = {},
    ) = act({ ok -> if (ok) loadFeed(); onDone(ok) }) { it.post(text, null, visibility, recipients, attachments, html = html) } // the new note joins the feed

    /**
     * The compose sheet's send: a reply when [inReplyTo] is set, else a post addressed per
     * [visibility] (a [Visibility] name), to [recipients] for PARTICIPANTS.
     */
    fun sendPost(
        text: String,
        recipients: Set<String>,
        inReplyTo: String?,
        attachments: List<JSONObject>,
        visibility: String = Visibility.FRIENDS.name,
        html: String? = null,
        onDone: (Boolean) -> Unit = {},
    ) = if (inReplyTo != null) reply(text, inReplyTo, html, attachments, onDone)
    else post(text, Visibility.valueOf(visibility), recipients.toList(), html, attachments, onDone)

    /**
     * Delete your own post, then drop it from the feed on success. A failure
     * leaves the feed untouched.
     */
    fun deletePost(note: C2SNote, onDone: (Boolean) -> Unit = {}) {
        // The id is captured up front so the success callback filters against that value.
        val id = note.id
        act({ ok ->
            // The own leg drops it too, so the next live merge does not publish it again.
            if (ok) ownNotes = ownNotes.filter { it.id != id }
            if (ok) feed = feed.filter { it.id != id }
            onDone(ok)
        }) { it.deleteNote(id) }
    }

    /**
     * Upload bytes that are already in memory (such as a recording), then hand
     * back the attachment descriptor that a post's attachments array takes
     * (see attachFromUri below).
     *
     * A failure comes back as a failed Result; attachBytes turns it into a null result plus a banner.
     */
    private suspend fun uploadBytes(s: DalvotixServer, token: String, bytes: ByteArray, name: String, mime: String): Result<JSONObject?> =
        runCatching { DalvotixClient(s, token).uploadMedia(bytes, name, mime) }

    fun attachBytes(bytes: ByteArray, name: String, mime: String, onDone: (JSONObject?) -> Unit) {
        // With no server or no stored token, the caller gets null straight away and no banner is
        // set.
        val s = server ?: return onDone(null)
        val token = store.loadToken(s.actorId) ?: return onDone(null)
        viewModelScope.launch {
            // The upload runs off the main thread, and a null result sets the banner before onDone
            // is called.
            val result = withContext(Dispatchers.IO) { uploadBytes(s, token, bytes, name, mime) }
            val media = result.getOrNull()
            // As for a picked file, a refusal shows what the server said (its reason, or the size it takes).
            if (media == null) banner = (result.exceptionOrNull() as? Exception)?.let { UploadError.banner(it, mime) }
                ?: "Could not attach the recording."
            onDone(media)
        }
    }

    /**
     * Upload a picked file to this server's media route, then hand back the
     * attachment descriptor that a post's attachments array takes. Failures
     * show a banner and a null result, so the caller never has to clean up.
     *
     * A picture is first passed through [ImageNormalizer] on-device. A video
     * that isn't already web-ready is transcoded to MP4 first.
     *
     * If the file that would be sent still comes out over the ceiling, the
     * attempt is refused with a message naming the limit rather than sent.
     */
    fun attachFromUri(uri: Uri, onDone: (JSONObject?) -> Unit) {
        val s = server ?: return onDone(null)
        val token = store.loadToken(s.actorId) ?: return onDone(null)
        viewModelScope.launch {
            val resolver = getApplication<Application>().contentResolver
            // When the provider reports no type, the generic binary type is used, and isMedia then
            // judges that value.
            val mime = resolver.getType(uri) ?: "application/octet-stream"
            // Only a picture, a sound or a film is accepted; anything else is
            // refused up front.
            if (!MediaLimits.isMedia(mime)) {
                banner = "That has to be a picture, a sound or a film."
                return@launch onDone(null)
            }
            // An empty name and a zero size are the defaults when the provider gives nothing.
            var name = ""
            // A size left at 0 passes both ceiling checks for a file sent untouched, because only
            // a converted file supplies a real length.
            var size = 0L
            // A failing lookup is ignored; the fallbacks below cover it.
            runCatching {
                // The projection order fixes the indexes read below: 0 is the display name and 1
                // is the size.
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                    ?.use { c ->
                        if (c.moveToFirst()) {
                            if (!c.isNull(0)) name = c.getString(0)
                            if (!c.isNull(1)) size = c.getLong(1)
                        }
                    }
            }
            // For example, a last segment of "a/b.png" gives "b.png", and a uri with no last
            // segment is named "media".
            if (name.isEmpty()) name = uri.lastPathSegment?.substringAfterLast('/') ?: "media"
            // The fast-fail: a file reported over the ceiling is stopped here,
            // before any processing.
            if (size > MediaLimits.maxBytes(mime)) {
                banner = MediaLimits.tooBig(mime)
                return@launch onDone(null)
            }
            val ctx = getApplication<Application>()
            var converted: File? = null
            // Only a video that isn't already web-ready is converted, and transcoding is cleared
            // in finally whether conversion returns, returns null or throws.
            if (mime.startsWith("video/") && !VideoTranscoder.alreadyWebReady(ctx, uri, mime)) {
                transcoding = true
                val made = try {
                    VideoTranscoder.toWebMp4(ctx, uri)
                } catch (e: Exception) {
                    null
                } finally {
                    transcoding = false
                }
                if (made == null) {
                    banner = "Could not prepare that video."
                    return@launch onDone(null)
                }
                converted = made
            }
            // A picture goes through the on-device normaliser. One it leaves
            // untouched comes back as null and is sent as it stands, name and
            // format and all.
            var normalized: ImageNormalizer.Klaar? = null
            if (mime.startsWith("image/")) {
                // The normaliser runs on IO, and a null return means the picture goes out
                // unchanged.
                normalized = withContext(Dispatchers.IO) {
                    ImageNormalizer.webReady(ctx, uri, mime, name, size)
                }
            }
            // Exactly one converted output ever exists: an image and a video are
            // mutually exclusive, so a single handle is all the cleanup needed.
            val upload = converted ?: normalized?.file
            // Settle exactly what goes over the wire and judge it against the
            // ceiling before a single byte leaves the phone.
            val sendName = when {
                // A transcoded video is always sent as video.mp4 with video/mp4, whatever name was
                // picked.
                converted != null -> "video.mp4"
                normalized != null -> normalized.name
                else -> name
            }
            val sendMime = when {
                converted != null -> "video/mp4"
                normalized != null -> normalized.mime
                else -> mime
            }
            // A converted file is measured by its real length, and the original falls back to the
            // provider-reported size.
            val sendSize = upload?.length() ?: size
            var failure: String? = null
            if (sendSize > MediaLimits.maxBytes(sendMime)) {
                // The converted file is deleted before refusing, so no output is left behind.
                upload?.delete()
                banner = MediaLimits.tooBig(sendMime)
                return@launch onDone(null)
            }
            // noRoute and failure are written inside the IO block and read afterwards to choose
            // the banner.
            var noRoute = false
            val result = withContext(Dispatchers.IO) {
                try {
                    // Upload the converted output, or the normaliser's bytes; untouched, the
                    // original streams on as-is. A server without an upload route gives null.
                    val media = DalvotixClient(s, token).uploadMedia(sendName, sendMime, sendSize) {
                        upload?.inputStream() ?: requireNotNull(resolver.openInputStream(uri))
                    }
                    if (media == null) noRoute = true
                    media
                } catch (e: Exception) {
                    // What the server said (its reason, or the size it takes) goes in the banner.
                    failure = UploadError.banner(e, sendMime)
                    null
                } finally {
                    // The converted file is deleted whether or not the upload went through.
                    upload?.delete()
                }
            }
            // Say why it failed rather than a flat, unhelpful no.
            if (result == null) {
                // The banner checks in order: a missing upload route first, then the server's
                // refusal message, then a generic line.
                banner = if (noRoute) UploadError.GEEN_ROUTE
                else failure ?: "Could not attach that file."
            }
            // The caller gets the descriptor, or null after the banner has been set.
            onDone(result)
        }
    }

    /*
     * Holds the signed-in server and runs social actions against it in viewModelScope, reporting
     * results to caller callbacks and errors through setBanner. Every action needs a server and a
     * token loaded from store under that server's actorId. Simple actions go through act, while follow
     * and lookupHandle run their own flows. Follow state lives in followingUris and followOutcomes,
     * which follow and unfollow update. The companion holds pure helpers for reply targets, sign-in
     * cleanup and turning typed input into an origin.
     */

    /**
     * like, boost, unlike and unboost all delegate to act, so onDone gets true only when the
     * client call returned without throwing.
     */
    fun like(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { it.like(objectUri) }
    }

    fun boost(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { it.boost(objectUri) }
    }

    fun unlike(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { it.unlike(objectUri) }
    }

    fun unboost(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { it.unboost(objectUri) }
    }

    fun reply(
        text: String,
        inReplyTo: String,
        html: String? = null,
        attachments: List<JSONObject> = emptyList(),
        onDone: (Boolean) -> Unit = {},
    ) {
        // The client call takes attachments before html, which is the reverse of this method's
        // parameter order.
        act(onDone) { it.reply(text, inReplyTo, attachments, html) }
    }

    fun follow(actorUri: String, onDone: (FollowOutcome?) -> Unit = {}) {
        // Unlike act, a missing server or token here reports null to onDone and sets no banner.
        val s = server ?: run { onDone(null); return }
        val token = store.loadToken(s.actorId) ?: run { onDone(null); return }
        viewModelScope.launch {
            // A thrown error sets the banner and leaves outcome null, which falls to the else
            // branch and reaches onDone as null.
            val outcome = runCatching { DalvotixClient(s, token).followWithOutcome(actorUri) }
                .onFailure { setBanner(it.message) }
                .getOrNull()
            when (outcome) {
                // A sent follow marks the actor as followed and drops any guardian outcome stored
                // earlier for it.
                FollowOutcome.SENT -> {
                    followingUris = followingUris + actorUri
                    followOutcomes = followOutcomes - actorUri
                }
                // Held or refused by a guardian: remember the outcome for this actor.
                FollowOutcome.AWAITING_GUARDIAN,
                FollowOutcome.REFUSED_BY_GUARDIAN ->
                    followOutcomes = followOutcomes + (actorUri to outcome)
                else -> Unit
            }
            onDone(outcome)
        }
    }

    fun unfollow(actorUri: String, onDone: (Boolean) -> Unit = {}) {
        act({ ok ->
            if (ok) {
                // The actor is removed from followingUris only when the unfollow call succeeded.
                followingUris = followingUris - actorUri
            }
            onDone(ok)
        }) {
            it.unfollow(actorUri)
        }
    }

    /**
     * Resolve an `@handle` to a Friend. Returns null when it can't be resolved.
     */
    fun lookupHandle(handle: String, onDone: (Friend?) -> Unit) {
        val s = server ?: run { onDone(null); return }
        // WebFinger on the handle's own host, then its actor's profile (LookupHandle.kt).
        viewModelScope.launch { lookupHandle(onDone, s, this@DalvotixViewModel, handle) }
    }

    /**
     * Run a side-effecting call on the signed-in server with the stored token.
     */
    private fun act(onDone: (Boolean) -> Unit, call: suspend (DalvotixClient) -> Any?) {
        val s = server ?: run { setBanner("Not signed in."); onDone(false); return }
        // A missing server and a missing token both produce the same "Not signed in." banner and
        // report false.
        val token = store.loadToken(s.actorId) ?: run { setBanner("Not signed in."); onDone(false); return }
        viewModelScope.launch {
            // What the call returns is discarded, and only success or failure reaches
            // onDone.
            onDone(runCatching { call(DalvotixClient(s, token)) }
                .onFailure { setBanner(it.message) }
                .isSuccess)
        }
    }

    companion object {
        /**
         * Where a thread's new note gets posted: the explicit reply target, else the
         * thread's latest note when the thread is the open one, else no parent.
         */
        internal fun parentFor(
            open: String?,
            counterpart: String,
            laatste: String?,
            replyTo: String?,
        ): String? =
            replyTo ?: laatste.takeIf { open == counterpart }

        /**
         * Which OAuth client registration to forget after a sign-in, or null to keep it.
         *
         * Only a remembered pending sign-in's registration is forgotten, and only when
         * the user cancelled or [OAuthClient.clientGone] says the client is no longer valid.
         */
        internal fun clientToForget(
            pending: PendingAuth?,
            reason: String,
            cancelled: Boolean,
        ): String? {
            // A null pending sign-in and one not remembered both return null.
            val p = pending.takeIf { it?.remembered == true } ?: return null
            return p.registration.takeIf { cancelled || OAuthClient.clientGone(reason) }
        }

        /**
         * Whether the sign-in was abandoned: the browser was opened but no redirect came back.
         */
        internal fun abandoned(browserOpened: Boolean, redirectArrived: Boolean): Boolean =
            browserOpened && !redirectArrived

        /**
         * Reduce whatever the user typed to an `https://host` origin.
         * Accepts a bare host, `@handle`, or full URI.
         *
         * For a handle, everything after the LAST `@` is taken as the host.
         */
        internal fun originOf(input: String): String? {
            val trimmed = input.trim().removePrefix("@")
            if (trimmed.isEmpty()) return null
            val hostAndPort =
                if (trimmed.startsWith("http://", ignoreCase = true) ||
                    trimmed.startsWith("https://", ignoreCase = true)
                ) {
                    runCatching { URI(trimmed).let { u -> u.host + if (u.port > 0) ":${u.port}" else "" } }
                        .getOrNull()
                } else if (trimmed.contains('@')) {
                    trimmed.substringAfterLast('@')
                } else {
                    // A bare host loses any path, so "example.com/about" becomes "example.com".
                    trimmed.substringBefore('/')
                }
            val host = hostAndPort?.trim()?.lowercase()
            // Empty hosts and hosts containing a space are rejected.
            return if (host.isNullOrEmpty() || ' ' in host) null else "https://$host"
        }
    }

    /** Where this view model sits in its lifecycle. */
    sealed interface Phase {
        data object Discovering : Phase
        /**
         * The three middle phases carry the server they concern.
         */
        data class NeedsSignIn(val server: DalvotixServer) : Phase
        data class SigningIn(val server: DalvotixServer) : Phase
        data class Connected(val server: DalvotixServer) : Phase
        data object Disconnected : Phase
    }
}

// The set* calls of the view model's pieces, as plain assignments.
private fun DalvotixViewModel.setBanner(text: String?) { banner = text }
private fun DalvotixViewModel.setFeed(notes: List<C2SNote>) { feed = notes }
private fun DalvotixViewModel.setCaps(value: Caps) { caps = value }
private fun DalvotixViewModel.setPhase(value: DalvotixViewModel.Phase) { phase = value }
