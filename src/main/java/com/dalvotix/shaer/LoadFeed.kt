package com.dalvotix.shaer

import android.util.Log
import com.dalvotix.shaer.net.C2SException
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.inboxWaiting
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * De feed-samenraapager. Twee legs draaien parallel: de inbox en de eigen schoten.
 * Slaagt een van de twee, dan wordt de feed bijgewerkt.
 *
 * Een mislukte refresh wist NIETS. De shaers die we al hadden, blijven staan; er komt
 * alleen een melding met de oorzaak.
 */
internal suspend fun CoroutineScope.loadFeed(
    server: DalvotixServer,
    token: String,
    model: DalvotixViewModel,
    onDone: (() -> Unit)?,
) {
    // `finally` zodat onDone ook bij een onverwachte fout wordt aangeroepen.
    try {
        val client = DalvotixClient(server, token)
        // De legs draaien parallel.
        val ownLegAsync = async { loadOwnLeg(client) }
        // The inbox leg runs here while the own leg runs in parallel; runCatching keeps an inbox
        // failure from skipping the await.
        val inboxR = runCatching { client.inboxWaiting(null, 0) }
        val ownR = ownLegAsync.await()

        val inbox = inboxR.getOrNull()
        val eigen = ownR.getOrNull()
        // The feed is updated when either leg succeeds; only a double failure stops here.
        if (inbox == null && eigen == null) {
            // Beide legs mislukt. Wis NIETS en vertel het eerlijk, met de echte oorzaak ernaast.
            val ruw = listOfNotNull(inboxR.exceptionOrNull(), ownR.exceptionOrNull())
            ruw.forEach { Log.w("Shaer", "refresh-leg faalde: ${it.javaClass.simpleName}: ${it.message}") }
            val fouten = ruw.filterIsInstance<C2SException>()
            // An expired or 401 error ends the session: the token is deleted and sign-in is
            // required.
            if (fouten.any { it.expired || it.status == 401 }) {
                model.store.deleteToken(server.actorId)
                model.phase = DalvotixViewModel.Phase.NeedsSignIn(server)
                model.showBanner("Your session ended. Sign in again to pick up where you were.", true)
            } else if (fouten.any { it.status == 429 }) {
                model.showBanner("Your server is busy right now. It asked us to wait a moment — nothing is lost.")
            } else {
                model.showBanner(
                    "Couldn't refresh just now — everything you had is still here. " +
                        "(${model.reden(inboxR.exceptionOrNull())} · ${model.reden(ownR.exceptionOrNull())})",
                )
            }
            // The return still passes through finally, so onDone runs.
            return
        }

        // Caps and cursor change only when the inbox leg succeeded.
        inbox?.caps?.let { model.caps = it }
        inbox?.cursor?.let { model.feedCursor = it }
        // A failed leg falls back to the notes already held, so one failure never wipes its list.
        val ownMerged = eigen ?: model.ownNotes
        val incomingMerged = inbox?.notes ?: model.incomingNotes
        model.applyFeed(ownMerged, incomingMerged, server.actorId)

        // This one-shot flag is cleared before the banner is shown.
        if (model.meldUitkomst) {
            model.meldUitkomst = false
            if (model.newNoteIds.isEmpty()) {
                model.showBanner("Nothing new found — enjoy your day!")
            }
        }
    } finally {
        onDone?.invoke()
    }
}
