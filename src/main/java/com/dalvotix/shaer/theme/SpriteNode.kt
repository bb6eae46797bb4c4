package com.dalvotix.shaer.theme

/**
 * A sprite named by [src], placed relative to [anchor].
 */
data class SpriteNode(
    override val id: String? = null,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val src: String,
    val anchor: String,
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val opacity: Float,
    /**
     * Optional shape name; null when none is given.
     */
    val shape: String? = null
) : Node
