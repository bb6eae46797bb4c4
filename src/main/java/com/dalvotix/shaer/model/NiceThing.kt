package com.dalvotix.shaer.model

/**
 * One peer shown to the user, with how they relate to the user ([relation]) and
 * where they can be found ([presence]).
 */
data class NiceThing(
    /** The peer's stable id. */
    val id: String,
    /** Display name. */
    val name: String,
    val relation: Relation,
    val presence: Presence,
    /** Opening action for **their** profile surface, if any. */
    val route: String? = null,
    /** Renderable icon URL, or `null` when there is none. */
    val iconUrl: String? = null,
) {
    /** True when the peer has a reachable [route] and is still [Relation.NEW]. */
    fun isFollowable(): Boolean = route != null && relation == Relation.NEW
}
