package com.dalvotix.shaer

import com.dalvotix.shaer.model.ConversationKey
import com.dalvotix.shaer.net.ConversationPage
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/** Laad een gesprekspagina met [other]. Bij reset vervangt de pagina de
 *  geschiedenis en wordt het eerste ongelezen bericht van de ander bepaald;
 *  anders wordt de pagina zonder dubbele id's met de bestaande geschiedenis
 *  samengevoegd. Daarna wordt het gesprek als gelezen gemarkeerd. */
suspend fun loadConversation(
    server: DalvotixServer,
    token: String?,
    other: String,
    model: DalvotixViewModel,
    reset: Boolean,
    ongelezen: Int,
) {
    val client = DalvotixClient(server, token)
    val recipients = ConversationKey.recipients(other)
    val page = client.conversation(recipients)
    // The flag is cleared before the null check, so a null page also ends loading.
    model.openHistoryLoading = false
    if (page != null) {
        val verse = page.notes.reversed()
        if (reset) {
            model.openHistory = verse
            model.openHistoryMore = page.next
            if (ongelezen > 0) {
                val vanAnder = verse.filter { it.author != model.myActorId }
                // Example: five messages from the other party and ongelezen 2 give the fourth
                // message. If ongelezen exceeds the count, this gives the first message.
                model.openFirstUnreadId = vanAnder.takeLast(ongelezen).firstOrNull()?.id
            }
        } else {
            // Bestaande berichten die niet in de nieuwe pagina zitten, gevolgd
            // door de nieuwe pagina; alleen bijwerken als de volgorde verandert.
            val verseIds = verse.map { it.id }.toSet()
            val ouder = model.openHistory.filter { it.id !in verseIds }
            val samen = ouder + verse
            val samenIds = samen.map { it.id }
            // Only the id order is compared, so an unchanged order leaves openHistory untouched.
            if (samenIds != model.openHistory.map { it.id }) {
                model.openHistory = samen
            }
            // The next cursor is adopted only when no older messages remain outside this page.
            if (ouder.isEmpty()) model.openHistoryMore = page.next
        }
        model.markConversationRead(other)
    }
}
