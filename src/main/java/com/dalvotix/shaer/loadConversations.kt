package com.dalvotix.shaer

import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/** Haal de lijst der gesprekken op en werk de gesprekskoppen bij als er een
 *  antwoord is; roept daarna altijd [onDone] aan. */
suspend fun loadConversations(server: DalvotixServer, token: String?, onDone: () -> Unit, model: DalvotixViewModel) {
    val client = DalvotixClient(server, token)
    // A null response leaves the existing conversation heads unchanged.
    client.conversations()?.let { model.conversationHeads = it }
    onDone()
}
