package com.dalvotix.shaer.model

/** A guardian note with its severity. */
data class GuardianNote(
    val text: String,
    val severity: GuardianNoteSeverity,
)
