package com.dalvotix.shaer.net

/**
 * The server's identity state for the token owner: its [endpoint], if any, and
 * the [linked] ids.
 */
data class IdentityStatus(
    val endpoint: String?,
    val linked: List<String>,
)
