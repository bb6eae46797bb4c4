package com.dalvotix.shaer.model

/**
 * How a contact is shown on the timeline: a follow relation, NEW (not yet seen), ORBITED,
 * or GUARDIAN.
 */
enum class Relation(val glyph: String, val label: String, val rank: Int) {
    /**
     * Rank is independent of declaration order: MUTUAL has rank 0 though declared third.
     */
    FOLLOWING("-->", "Following", 1),   // I follow
    FOLLOWER("<--", "Follows you", 2),  // they follow
    MUTUAL("<->", "Mutual", 0),         // follow each other
    /** Not yet seen. */
    NEW("(!)", "New", 3),
    ORBITED("( )", "In Orbit", 4),
    GUARDIAN("[+]", "Guardian", 5),     // guardian of a ward
}
