package com.dalvotix.shaer.model

/**
 * A guardian status, identified by its `uri`. [awayUntil] is null when there is
 * no end time; [lapse] may be null.
 */
data class GuardianStatus(
    val uri: String,
    val availability: String,
    val awayUntil: Long?,
    val lapse: String?,
)
