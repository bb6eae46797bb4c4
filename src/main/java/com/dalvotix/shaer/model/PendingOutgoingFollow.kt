package com.dalvotix.shaer.model

/** A follow we've proposed, awaiting approvals. */
data class PendingOutgoingFollow(
    val id: String,
    val wardUri: String,
    val target: String,
    val targetHandle: String,
    val quorum: String,
    val approvals: Int,
    val myVote: Boolean,
)
