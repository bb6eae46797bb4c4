package com.dalvotix.shaer.theme

/**
 * Holds a single template node; by default spread is 90, from is 0, radius and spacing are zero.
 */
data class RepeatNode(
    override val id: String? = null,
    val over: String,
    val layout: String,
    val template: Node,
    // Anchor-based placement: x, y are offsets from the anchor point.
    val anchor: String = "top-left",
    val x: Float = 0f,
    val y: Float = 0f,
    val spacing: Float = 0f,
    // Arc parameters: circle radius, start angle and sweep.
    val radius: Float = 0f,
    val from: Float = 0f,
    val spread: Float = 90f,
    val root: Node? = null,
    val rotate: String? = null
) : Node
