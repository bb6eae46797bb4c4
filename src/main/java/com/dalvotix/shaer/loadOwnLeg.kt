package com.dalvotix.shaer

import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.DalvotixClient

/** Het eigen outbox-been van de feed; fouten komen als mislukte [Result] terug. */
suspend fun loadOwnLeg(client: DalvotixClient): Result<List<C2SNote>> = runCatching {
    // Any exception from outbox() becomes a failed Result instead of propagating.
    client.outbox()
}
