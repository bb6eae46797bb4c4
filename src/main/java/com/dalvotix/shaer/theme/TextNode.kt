/*
 * Holds one text item's content, anchor-relative position, size, color and opacity as a Node.
 */
package com.dalvotix.shaer.theme

/**
 * Only id, dx and dy have defaults; every other field must be given.
 */
data class TextNode(
    override val id: String? = null,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val text: String,
    val anchor: String,
    val x: Float,
    val y: Float,
    val size: Float,
    val color: String,
    val opacity: Float
) : Node
