package com.dalvotix.shaer.model

/**
 * A lapse vote on a ward that is still open.
 */
data class PendingLapse(
    val id: String,
    val ward: String,
    val target: String,
    val openedBy: String,
    val set: List<String>,
    val accepts: Int,
    val threshold: Int,
    val myVote: Boolean,
    val outcome: String,
    val closesAt: Long,
)
