package com.dalvotix.shaer.model

/**
 * A node in the Sky view. `guardian == true` marks a guardian-union container whose
 * members are listed in [members]; otherwise it is a 1:1 contact.
 */
data class SkyPerson(
    val uri: String,
    val name: String,
    val icon: String?,
    val ageMs: Long,
    val unread: Int = 0,
    val unreadWave: Boolean = false,
    val talking: Boolean = true,
    /** guardian-union container. */
    val guardian: Boolean = false,
    /** members of the container (empty for a 1:1). */
    val members: List<SkyMember> = emptyList(),
)
