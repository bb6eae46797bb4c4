/*
 * Keeps offer, guardian, help, follow and ward lists for the UI by fetching queue URLs from
 * queueUrls and passing each response to a matching parser and setter. User actions run through
 * act, which reports a Boolean result. Most successful actions reload the queues so the lists
 * reflect the change. queueUrls must be filled before loading, and homeRef is needed only if
 * accepted offers should also refresh that model.
 */
package com.dalvotix.shaer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dalvotix.shaer.model.PendingOffer
import com.dalvotix.shaer.model.parseGateFollows
import com.dalvotix.shaer.model.parseGuardianStatuses
import com.dalvotix.shaer.model.parseHelpStates
import com.dalvotix.shaer.model.parseLapses
import com.dalvotix.shaer.model.parseOffers
import com.dalvotix.shaer.model.parseOpenComplete
import com.dalvotix.shaer.model.parseOutgoingFollows
import com.dalvotix.shaer.model.parseWards
import com.dalvotix.shaer.net.DalvotixClient

class DalvotixViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * When set, a successful acceptOffer also passes it to hydrate; when null, that step is
     * skipped.
     */
    internal var homeRef: AppViewModel? = null
    /**
     * A queue whose key is absent is never read, so the empty default loads nothing.
     */
    internal var queueUrls: Map<String, String> = emptyMap()

    // Reads each queue the layout names, one after another; a failed read leaves that list unchanged.
    internal suspend fun loadQueuesNow(client: DalvotixClient) {
        // One fetch feeds both offers and lapses; only the fetch is inside runCatching, so a
        // throwing parser is not absorbed here.
        queueUrls["offers"]?.let { url ->
            runCatching { client.queue(url) }.onSuccess { c ->
                setOffers(parseOffers(c))
                setLapses(parseLapses(c))
            }
        }
        queueUrls["guardians"]?.let { url -> runCatching { parseGuardianStatuses(client.queue(url)) }.onSuccess { setGuardianStatuses(it) } }
        queueUrls["help"]?.let { url ->
            runCatching { client.queue(url) }.onSuccess { c ->
                setHelpStates(parseHelpStates(c))
                setHelpOpenComplete(parseOpenComplete(c))
            }
        }
        queueUrls["follows"]?.let { url -> runCatching { parseGateFollows(client.queue(url)) }.onSuccess { setGateFollows(it) } }
        queueUrls["outgoingFollows"]?.let { url -> runCatching { parseOutgoingFollows(client.queue(url)) }.onSuccess { setOutgoingFollows(it) } }
        queueUrls["wards"]?.let { url -> runCatching { parseWards(client.queue(url)) }.onSuccess { setWards(it) } }
    }

    fun acceptOffer(offer: PendingOffer, onDone: (Boolean) -> Unit = {}) {
        // Only a candidate that is ready to commit hands over its own inbox.
        val organizerInbox = if (offer.iAmCandidate && offer.readyToCommit) myActorId + "/inbox" else null
        // onDone receives the result whether or not the reload runs.
        act({ ok -> if (ok) { loadQueues(); homeRef?.let { hydrate(it) } }; onDone(ok) }) {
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

}
