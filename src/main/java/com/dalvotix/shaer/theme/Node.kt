package com.dalvotix.shaer.theme

/**
 * Knooppunt in de thema-boom.
 */
sealed interface Node {
    /**
     * MenuNode.of matches this id to place menu choices.
     */
    val id: String?
}
