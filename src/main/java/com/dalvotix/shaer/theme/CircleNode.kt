package com.dalvotix.shaer.theme

/** A circle node of the given [radius], filled with [color] at [opacity]. */
data class CircleNode(
    override val id: String? = null,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val radius: Float,
    val color: String,
    val opacity: Float,
    val anchor: String = "top-left",
    val x: Float = 0f,
    val y: Float = 0f,
) : Node
