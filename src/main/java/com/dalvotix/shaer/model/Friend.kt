package com.dalvotix.shaer.model

import java.net.URI

data class Friend(
    val uri: String,
    val name: String? = null,
    val username: String? = null,
    /** Avatar URL, null until it's known. */
    val iconUrl: String? = null,
) {
    val display: String get() = name ?: username?.let { "@$it" } ?: uri.substringAfter("://").take(40)

    /**
     * The handle @name@host built from the username and this actor's host,
     * lowercased; null without a username or a parseable host.
     */
    val handle: String? get() {
        val name = username?.takeIf { it.isNotBlank() } ?: return null
        val host = runCatching { URI(uri).host }.getOrNull() ?: return null
        return "@$name@$host".lowercase()
    }
}
