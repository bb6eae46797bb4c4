package com.dalvotix.shaer

import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/**
 * De volgende, oudere pagina van een gesprek. De pagina wordt VOORAF gevoegd.
 *
 * Mislukt dit, dan blijft wat er stond waar het stond. Stil, en zonder melding.
 */
internal suspend fun loadMoreConversation(
    server: DalvotixServer,
    token: String?,
    url: String,
    model: DalvotixViewModel,
) {
    val client = DalvotixClient(server, token)
    val pagina = client.conversationPage(url)
    // The loading flag is cleared before the result is checked, so a failed fetch also ends
    // loading.
    model.openHistoryLoading = false
    if (pagina != null) {
        // De oudere pagina komt omgekeerd vooraan.
        model.openHistory = pagina.notes.reversed() + model.openHistory
        model.openHistoryMore = pagina.next
    }
}
