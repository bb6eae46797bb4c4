package com.dalvotix.shaer.model

/**
 * A **succession offer** for a ward that hasn't been answered yet: a [candidate] offered
 * to join the ward's guardians.
 */
data class PendingOffer(
    val id: String,
    val ward: String,
    val candidate: String,
    val existingGuardians: List<String>,
    val acceptedBy: List<String>,
    val needsMyAccept: Boolean,
    val readyToCommit: Boolean,
    val iAmCandidate: Boolean,
)
