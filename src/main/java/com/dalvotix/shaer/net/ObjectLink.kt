package com.dalvotix.shaer.net

/** A link with an href, an optional name and its rel terms. */
data class ObjectLink(
    val href: String,
    val name: String? = null,
    val rel: List<String> = emptyList(),
) {
    /**
     * Whether this is a quote link: by rel (any term containing "quote"),
     * or else by a name that starts with "http".
     */
    val isQuote: Boolean
        get() = rel.any { it.contains("quote", ignoreCase = true) } ||
            name?.startsWith("http") == true
}
