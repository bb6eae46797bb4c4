package com.dalvotix.shaer.theme

/**
 * Unless given, anchor is top-left, offsets are zero and pad is 12.
 */
data class RectNode(
    override val id: String? = null,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val width: Float,
    val height: Float,
    val corner: Float,
    val color: String,
    val opacity: Float,

    // Optional sizing mode and the padding used with it.
    val fit: String? = null,
    val pad: Float = 12f,

    // Anchor-based placement: x, y are offsets from the anchor point.
    val anchor: String = "top-left",
    val x: Float = 0f,
    val y: Float = 0f
) : Node
