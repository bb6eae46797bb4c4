package com.dalvotix.shaer.theme

/**
 * A theme template: its palette, background and the nodes it draws.
 */
data class ThemeDoc(
    val id: String,
    val version: Int,
    val palette: Map<String, String>,
    val background: Background,
    val nodes: List<Node>,
)
