package com.dalvotix.shaer.theme

/** Animation of a [GroupNode]'s transform, identified by its [kind]. */
data class Animate(
    val kind: String,
    val amplitude: Float,
    val period: Float,
    val phaseByIndex: Boolean,
)
