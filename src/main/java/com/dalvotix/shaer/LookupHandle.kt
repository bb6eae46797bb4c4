package com.dalvotix.shaer

import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/** Zoek een handle op via de server; bij een fout krijgt onDone null. */
internal suspend fun lookupHandle(
    onDone: (Friend?) -> Unit,
    server: DalvotixServer,
    model: DalvotixViewModel,
    handle: String,
) {
    // Loading the token inside runCatching means a failure there also gives onDone null.
    val uitkomst = runCatching {
        val c = DalvotixClient(server, model.store.loadToken(server.actorId))
        c.lookupActor(handle)
    }
    onDone(uitkomst.getOrNull())
}
