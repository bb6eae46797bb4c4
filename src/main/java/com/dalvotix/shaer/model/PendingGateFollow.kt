package com.dalvotix.shaer.model

/** An outstanding follow that is gated on the ward's guardians. */
data class PendingGateFollow(
    val id: String,
    val follower: String,
    val wardUri: String,
    val wardName: String,
    val quorum: String,
    val approvals: Int,
    val guardianCount: Int,
    val myVote: Boolean,
)
