package com.dalvotix.shaer.net

import java.net.URI

/**
 * A federated `@user@host` identity. Pure parsing only (no Android deps).
 */
data class Handle(val user: String, val host: String) {
    /** Canonical WebFinger `acct:` URI for this identity. */
    val acct: String get() = "acct:$user@$host"

    companion object {
        /**
         * Parse a raw handle string into a [Handle], or null.
         * Accepted forms: `user@host` and `@user@host` (the host must contain a
         * dot), a URL (its host is used as both user and host), and a bare dotted
         * name (used as both user and host). Anything else returns null.
         */
        fun parse(raw: String): Handle? {
            var s = raw.trim()
            if (s.isEmpty()) return null
            // Drop a single leading @ (the @user@host form).
            if (s.startsWith("@")) s = s.drop(1)
            // URL form: only the host can be recovered, so it fills both parts.
            if (s.contains("://")) {
                // A null host or a URISyntaxException both end as null, so a string with "://"
                // never falls through to the @ checks.
                val host = runCatching { URI(s).host }.getOrNull() ?: return null
                return Handle(user = host, host = host)
            }
            // user@host form — must have a user and a dotted domain.
            val at = s.split("@", limit = 2)
            if (at.size == 2 && at[0].isNotEmpty() && at[1].contains(".")) {
                return Handle(user = at[0], host = at[1])
            }
            // Bare dotted name — used as both user and host.
            return if (at.size == 1 && at[0].contains(".")) {
                Handle(user = at[0], host = at[0])
            } else {
                null
            }
        }
    }
}

/** This text as a Dalvotix id when [Handle.parse] takes it, trimmed; null when it is no handle. */
fun String.asDalvotixIdOrNull(): String? = Handle.parse(this)?.let { trim() }
