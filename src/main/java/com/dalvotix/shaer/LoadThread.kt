package com.dalvotix.shaer

import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer
import com.dalvotix.shaer.net.ThreadRead

internal suspend fun loadThread(
    onResult: (ThreadRead?) -> Unit,
    server: DalvotixServer,
    token: String,
    uri: String,
) {
    // thread() gives null for a failed read, and onResult gets that null.
    val read = DalvotixClient(server, token).thread(uri)
    onResult(read)
}
