package com.dalvotix.shaer.net

/** A found identity: its actor id, display name, optional handle and optional icon. */
data class FoundIdentity(
    val actorId: String,
    val name: String,
    val handle: String?,
    val icon: String?,
)
