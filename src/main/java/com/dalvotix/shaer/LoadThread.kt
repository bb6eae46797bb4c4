package com.dalvotix.shaer

import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.ThreadRead

internal suspend fun loadThread(
    onResult: (ThreadRead) -> Unit,
    server: DalvotixServer,
    token: String,
    uri: String,
) {
    // Errors from thread() propagate; onResult runs only on a returned read.
    val read = DalvotixClient(server, token).thread(uri)
    onResult(read)
}
