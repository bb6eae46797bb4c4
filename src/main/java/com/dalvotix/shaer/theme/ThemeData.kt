package com.dalvotix.shaer.theme

/**
 * Dynamic data for a theme. Values are strings.
 */
data class ThemeData(
    val scalars: Map<String, String>,
    val collections: Map<String, List<Map<String, String>>>,
)
