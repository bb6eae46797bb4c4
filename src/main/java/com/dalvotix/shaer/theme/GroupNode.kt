package com.dalvotix.shaer.theme

/** A group node: a list of children sharing one transform. */
data class GroupNode(
    override val id: String? = null,
    val dx: Float = 0f,
    val dy: Float = 0f,
    val children: List<Node>,
    val animate: Animate?,
    val anchor: String = "top-left",
    val x: Float = 0f,
    val y: Float = 0f,
) : Node
