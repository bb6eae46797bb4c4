package com.dalvotix.shaer.theme

/** A theme's background: its [type] and [color]. */
data class Background(
    val type: String,
    val color: String,
)
