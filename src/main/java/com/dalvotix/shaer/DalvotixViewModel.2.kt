/*
 * Holds the connected server and the signed-in session, and drives handle discovery, browser
 * sign-in, session restore, conversation loading and orbit and block changes. Results go into
 * Compose state that the UI reads. Sign-in runs in a fixed order: connect sets the server,
 * beginSignIn stores a pending record and then exposes launchUrl, launchConsumed marks the browser
 * as opened, and completeSignIn trades the redirect for a token. If no redirect comes back,
 * signInMaybeAbandoned discards the attempt. Each network action loads the token for the current
 * actor id, opens a short-lived DalvotixClient and closes it when done.
 */
package com.dalvotix.shaer

import android.app.Application
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.model.Conversation
import com.dalvotix.shaer.model.ConversationKey
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.model.conversationsFrom
import com.dalvotix.shaer.net.C2SException
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.ClientRegistrations
import com.dalvotix.shaer.net.FoundIdentity
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.PendingAuth
import com.dalvotix.shaer.net.SessionPrefs
import kotlinx.coroutines.launch

/**
 * Owns the network and the session: the connected server, sign-in, conversations, orbit and
 * blocks.
 */
class DalvotixViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Stays null until connect, restore or completeSignIn sets it, and most methods return early
     * while it is null.
     */
    internal var server: DalvotixServer? = null
    /**
     * Holds tokens keyed by actor id and the one pending sign-in record.
     */
    internal val store = KeystoreTokenStore(application)
    internal val session = SessionPrefs(application)
    internal val registrations = ClientRegistrations(application)
    /**
     * Both flags are reset by beginSignIn. launchConsumed and completeSignIn set them, and
     * signInMaybeAbandoned reads them to decide whether an attempt was given up.
     */
    private var browserOpened = false
    private var redirectArrived = false

    /** Whether a failed sign-in may be started again on its own. */
    internal var signInMayRetry = false

    /** Looks up the identities behind [did] on [host], or on the connected server when [host] is blank. */
    fun findIdentity(did: String, host: String, onResult: (Result<List<FoundIdentity>>) -> Unit) {
        // A typed host takes priority over the connected server. When there is neither, the
        // failure is reported at once and no coroutine starts.
        val origin = originOf(host) ?: server?.origin ?: run {
            onResult(Result.failure(Exception("Type a server.")))
            return
        }
        viewModelScope.launch {
            onResult(WaddleClient().findIdentity(origin, did))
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
        viewModelScope.launch {
            DalvotixClient(server, token).use { client ->
                for (uri in missing) {
                    // Profiles are fetched one at a time. A failed lookup is skipped, and each
                    // success updates the map on its own.
                    client.profile(uri).onSuccess { hiddenProfiles = hiddenProfiles + (uri to it) }
                }
            }
        }
    }

    fun refreshSession(home: AppViewModel, onDone: () -> Unit = {}) {
        // onDone still runs when there is no server or token, so the caller is never left waiting.
        val server = server ?: run { onDone(); return }
        val token = store.loadToken(server.actorId) ?: run { onDone(); return }
        viewModelScope.launch {
            DalvotixClient(server, token).use { client ->
                client.me().onSuccess { refreshFollowing(client, this@DalvotixViewModel) }
            }
            // Runs after the client is closed, whether or not me() succeeded.
            home.markOrbit(hidden)
            onDone()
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
    fun restore(app: AppViewModel) {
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
                loadFeed(me, this@DalvotixViewModel)
                // Example: when kid is null and preferredUsername is "ada", the handle comes from
                // bareDalvotixId("@ada") and name is null. apiBase falls back to the instance.
                app.becomeHome(
                    me = Friend(uri = me.actor, name = saved.kid?.let { name -> name }, avatarUrl = me.actorData?.avatarUrl, handle = bareDalvotixId(saved.kid ?: "@${me.preferredUsername}")),
                    server = saved,
                    apiBase = saved.apiBase ?: saved.instance,
                    token = token,
                )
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
                WaddleClient().discoverServer(id)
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
                                    instance = server.instance,
                                    state = begun.state,
                                    codeVerifier = begun.codeVerifier,
                                    clientId = client.selfId,
                                    redirectUri = client.selfId,
                                    tokenEndpoint = begun.tokenEndpoint,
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
        val server = signingIn.server ?: return
        if (!abandoned(browserOpened, redirectArrived)) return
        // Drop the client registration the abandoned sign-in left behind.
        clientToForget(store.loadPending(), inFlight = null, browserOpened = true)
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
                    codeVerifier = pending.codeVerifier,
                ).onFailure { reject(friendly(it)) }
                    .onSuccess { accepted ->
                        val served = pending.toSavedServer(accepted.actor, accepted.kid)
                        // The token is stored under the actor id before the server is saved, so
                        // hasSavedSession only finds a server that already has its token.
                        store.saveToken(served.actorId, accepted.token)
                        session.saveServer(served)
                        store.clearPending()
                        server = served
                        phase = Phase.Connected(served)
                        // This is a second client carrying the new token. The finally block closes
                        // it even if loading fails.
                        val authed = DalvotixClient(served, accepted.token)
                        try {
                            authed.me().onSuccess { me ->
                                loadFeed(me, this@DalvotixViewModel)
                                refreshFollowing(authed, this@DalvotixViewModel)
                            }
                        } finally {
                            authed.close()
                        }
                    }
            }
        }
    }

    /**
     * Only this class writes the feed.
     */
    var feed by mutableStateOf<List<C2SNote>>(emptyList())
        private set

    /** Actor URIs the signed-in account follows. */
    var followingUris by mutableStateOf<Set<String>>(emptySet())
    /** Bare handles of accounts that follow the signed-in user. */
    var followerHandles by mutableStateOf<Set<String>?>(emptySet())

    var pendingFollowHandle by mutableStateOf<String?>(null)

    var pendingShare by mutableStateOf<SharedIn?>(null)

    /** The signed-in actor, or empty when there is none. */
    val myActorId: String get() = server?.actorId ?: ""

    /** Conversations built from the heads, without hidden counterparts. */
    val conversations: List<Conversation>
        get() = conversationsFrom(conversationHeads, myActorId).filter { it.counterpart !in hidden }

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
     * onDone runs on every path: straight away when there is no server, otherwise in the finally
     * block.
     */
    fun loadConversations(onDone: () -> Unit = {}) {
        val server = server ?: run { onDone(); return }
        val token = store.loadToken(server.actorId)
        viewModelScope.launch {
            val client = DalvotixClient(server, token)
            try {
                // Heads are replaced only when me() succeeds. A failed conversationsAll then
                // clears them to an empty list.
                client.me().onSuccess { conversationHeads = client.conversationsAll().getOrDefault(emptyList()) }
            } finally { client.close(); onDone() }
        }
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
        viewModelScope.launch {
            DalvotixClient(server, token).use { client ->
                client.conversation(other, limit = 100).onSuccess { page ->
                    openHistory += page
                    // The cursor is read from the client after the call, and it is what
                    // loadMoreConversation later uses.
                    openHistoryMore = client.lastConversationCursor
                    // Oldest unread = the unread-th note from the end. Null when the badge already
                    // says there are more unreads above this page than the page can see.
                    if (reset && unread > 0 && unread <= openHistory.size)
                        // Example: with 100 notes and an unread count of 3, index 97 is the oldest
                        // unread. An unread count of 150 leaves the id null.
                        openFirstUnreadId = openHistory[openHistory.size - unread].id
                }.onFailure { banner = friendly(it) }
            }
            // Cleared after the client closes, on success and failure alike.
            openHistoryLoading = false
        }
    }

    /** Older page for the open thread, prepended above what is already shown. */
    fun loadMoreConversation() {
        val server = server ?: return
        // With no cursor, there is no older page to load.
        val cursor = openHistoryMore ?: return
        val token = store.loadToken(server.actorId)
        openHistoryLoading = true
        viewModelScope.launch {
            DalvotixClient(server, token).use { client ->
                client.conversation(cursor = cursor, limit = 100).onSuccess { page ->
                    openHistory = page + openHistory
                    // On failure, history and cursor stay unchanged and no banner is shown.
                    openHistoryMore = client.lastConversationCursor
                }
            }
            // Cleared whether or not the page arrived.
            openHistoryLoading = false
        }
    }
}
