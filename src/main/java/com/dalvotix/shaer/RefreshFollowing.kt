package com.dalvotix.shaer

import com.dalvotix.shaer.net.BlockedListLoader
import com.dalvotix.shaer.net.DalvotixClient
import com.dalvotix.shaer.net.DalvotixServer

/**
 * Reloads the signed-in account: its actor (guardians, queues, block list) and its follow graph,
 * who it follows and who follows it, which the home model then ranks. A failed read leaves what
 * was known.
 */
internal suspend fun refreshFollowing(client: DalvotixClient, model: DalvotixViewModel) {
    val me = client.me().getOrNull() ?: return
    val following = runCatching { client.following() }.getOrNull() ?: return
    val followers = runCatching { client.followers() }.getOrDefault(emptyList())
    model.followingUris = following.map { it.uri }.toSet()
    model.followerHandles = followers.mapNotNull { it.handle }.toSet()
    model.friends = (following + followers).distinctBy { it.uri }
    model.guardianUris = me.guardians
    model.queueUrls = me.queues
    model.blockedUrl = me.blockedUrl
    model.homeRef?.applyConnectedAccount(me.handle, me, following, followers, model.hidden)
    model.loadQueues()
    model.refreshBlocked()
    model.loadHiddenProfiles()
}

/** Reloads the block list from the server; a failed read keeps the list as it was. */
internal suspend fun refreshBlockedList(server: DalvotixServer, token: String?, url: String, model: DalvotixViewModel) {
    runCatching { BlockedListLoader(url, DalvotixClient(server, token)).load() }.onSuccess {
        model.blocked = it.toSet()
        model.homeRef?.markOrbit(model.hidden)
    }
}
