/*
 * Holds the signed-in server and runs social actions against it in viewModelScope, reporting
 * results to caller callbacks and errors through setBanner. Every action needs a server and a
 * token loaded from store under that server's actorId. Simple actions go through act, while follow
 * and lookupHandle run their own flows. Follow state lives in followingUris and followOutcomes,
 * which follow and unfollow update. The companion holds pure helpers for reply targets, sign-in
 * cleanup and turning typed input into an origin.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dalvotix.shaer.model.FollowOutcome
import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.net.KeystoreTokenStore
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.OAuthClient
import com.dalvotix.shaer.net.PendingAuth
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URI

/**
 * store defaults to a KeystoreTokenStore built on the application, and callers may pass a
 * different one.
 */
class DalvotixViewModel(
    application: Application,
    internal val store: KeystoreTokenStore = KeystoreTokenStore(application),
) : AndroidViewModel(application) {

    private var browserOpened: Boolean = false

    private var redirectArrived: Boolean = false

    /** The logged-in server, or null while logged out. */
    internal var server: DalvotixServer? = null

    /**
     * like, boost, unlike and unboost all delegate to act, so onDone gets true only when the
     * client call returned without throwing.
     */
    fun like(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { like(objectUri) }
    }

    fun boost(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { boost(objectUri) }
    }

    fun unlike(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { unlike(objectUri) }
    }

    fun unboost(objectUri: String, onDone: (Boolean) -> Unit = {}) {
        act(onDone) { unboost(objectUri) }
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
        act(onDone) { reply(text, inReplyTo, attachments, html) }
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
            unfollow(actorUri)
        }
    }

    /**
     * Resolve an `@handle` to a Friend. Returns null when it can't be resolved.
     */
    fun lookupHandle(handle: String, onDone: (Friend?) -> Unit) {
        val s = server ?: run { onDone(null); return }
        viewModelScope.launch {
            val typed = handle.trim().trimStart('@')
            val at = typed.lastIndexOf('@')
            // Rejects input with nothing before the last '@', no '@' at all, or nothing after it.
            if (at <= 0 || at == typed.length - 1) { onDone(null); return@launch }
            val actorName = typed.substring(0, at)
            val domain = typed.substring(at + 1)
            // WebFinger gets the raw handle, not the trimmed form, and a failed resolve ends the
            // lookup with null.
            val actorUri = WebFinger(s.http).resolve(handle) ?: run { onDone(null); return@launch }
            // Tries name and domain discovery first, then discovery by the resolved URI, and
            // finally builds a minimal HUMAN actor from the typed parts.
            val actor = runCatching { discoverActor(s.http, domain, actorName) }.getOrNull()
                ?: runCatching { discoverActorByUri(s.http, actorUri) }.getOrNull()
                ?: Actor(
                    uri = actorUri, handle = handle.trim(),
                    displayName = actorName, domain = domain,
                    kind = "HUMAN", isGuardian = false, pubKeyPem = null,
                )
            // isFollowing reflects followingUris at the moment the lookup finishes.
            val f = Friend(
                uri = actor.uri,
                name = actor.displayName ?: actor.handle,
                handle = actor.handle,
                kind = if (actor.isAgentKind) "AGENT" else "HUMAN",
                isFollowing = followingUris.contains(actor.uri),
            )
            onDone(f)
        }
    }

    /**
     * Run a side-effecting call on the signed-in server with the stored token.
     */
    private fun act(onDone: (Boolean) -> Unit, call: suspend DalvotixClient.() -> String) {
        val s = server ?: run { setBanner("Not signed in."); onDone(false); return }
        // A missing server and a missing token both produce the same "Not signed in." banner and
        // report false.
        val token = store.loadToken(s.actorId) ?: run { setBanner("Not signed in."); onDone(false); return }
        viewModelScope.launch {
            // The String the call returns is discarded, and only success or failure reaches
            // onDone.
            onDone(runCatching { DalvotixClient(s, token).call() }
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
