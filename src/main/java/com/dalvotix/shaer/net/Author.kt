/*
 * Holds optional author fields; display prefers name, falls back to handle, else null.
 */
package com.dalvotix.shaer.net

data class Author(
    val name: String? = null,
    val handle: String? = null,
    val icon: String? = null,
    val url: String? = null,
    val emojis: Map<String, String> = emptyMap(),
) {
    val display: String? get() = name ?: handle
}
