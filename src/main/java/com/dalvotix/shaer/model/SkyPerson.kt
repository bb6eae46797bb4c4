package com.dalvotix.shaer.model

/**
 * A node in the Sky view: a 1:1 contact, or a group conversation whose members are listed in
 * [members]. `guardian == true` marks a contact who is one of the user's guardians.
 */
data class SkyPerson(
    val uri: String,
    val name: String,
    val icon: String?,
    val ageMs: Long,
    val unread: Int = 0,
    val unreadWave: Boolean = false,
    val talking: Boolean = true,
    /** one of the user's guardians. */
    val guardian: Boolean = false,
    /** members of the group conversation (empty for a 1:1). */
    val members: List<SkyMember> = emptyList(),
)
