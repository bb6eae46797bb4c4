/*
 * Fetches a profile for each missing URI in turn and adds each one found to the model's
 * hiddenProfiles.
 */
package com.dalvotix.shaer

import com.dalvotix.shaer.model.Friend
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/** Haal profielen op voor hidden-profielen die nog ontbreken. */
internal suspend fun loadHiddenProfiles(
    server: DalvotixServer,
    token: String?,
    missing: List<String>,
    model: DalvotixViewModel,
) {
    val client = DalvotixClient(server, token)
    for (uri in missing) {
        // A null result is skipped, so that URI stays absent from hiddenProfiles.
        client.fetchActorProfile(uri)?.let { f ->
            model.hiddenProfiles = model.hiddenProfiles + (uri to f)
        }
    }
}
