package com.dalvotix.shaer.model

import java.net.URI

/**
 * Lightweight model class that stores public data about an actor.
 *
 * @property id The Actor ID. Usually a URI, with an online format.
 * @property type The `type` recorded in the AP JSON-LD object.
 * @property preferredUsername The human-friendly handle for this actor. Only that last part, no domain (@).
 * @property manuallyApprovesFollowers Records the `manuallyApprovesFollowers` in the AP JSON-LD object.
 * @property guardians Parsed list of guardian Actor IDs.
 * @property isGuardian If this ApActor is recorded as a guardian.
 * @property queues Named queues of this actor.
 * @property blockedUrl URL for the block page, if any.
 *
 */
data class ApActor(
    val id: String,
    val type: String,
    val preferredUsername: String?,
    val manuallyApprovesFollowers: Boolean,
    val guardians: List<String>,
    val isGuardian: Boolean,
    val queues: Map<String, String> = mapOf(),
    val blockedUrl: String? = null,
) {
    sealed interface Check {
        data class State(val guardianship: Guardianship) : Check
        data object Unreachable : Check
    }

    sealed interface Guardianship {
        data object Free : Guardianship // Doesn't have any guardians. Nor is a guardian themself.
        data class Ward(val guardians: List<String>) : Guardianship // Has at least one guardian.
        data object Guardian : Guardianship // Doesn't have guardians themself, but is guardian for others.
        data object NotATeapot : Guardianship // Has guardians. Also listed as a guardian themself.
    }

    /** For display purposes:
     * Takes the [preferredUsername] if available, otherwise assumes it's the
     * end of the provided [id] */
    val handle
        get() = preferredUsername ?: nameFromId(id)

    /**
     * Derived on every access from guardians and isGuardian, and never stored.
     */
    val guardianship
        get() = when {
            // Order matters. The combined case must be tested first, or an actor with guardians
            // who is also a guardian would come out as Ward.
            guardians.isNotEmpty() && isGuardian -> Guardianship.NotATeapot
            guardians.isNotEmpty() -> Guardianship.Ward(guardians)
            isGuardian -> Guardianship.Guardian
            else -> Guardianship.Free
        }

    companion object {
        /** Captures the last part of an [id].
         *
         * Usually said 'id' is a fully qualified URL, so it takes the
         * last part. */
        fun nameFromId(id: String): String =
            id
                .trimEnd('/')
                .substringAfterLast('/')

        // Assumes the ID is a URL and extracts its host; returns the input
        // unchanged when no host can be found.
        /** Returns a handle in @user@domain format */
        fun handleFromUri(uri: String): String {
            // Malformed input makes URI() throw, and runCatching turns that into null, so bad
            // strings fall back to the raw input just as host-less ones do.
            val host = runCatching { URI(uri).host }.getOrNull()
                ?: return uri
            return "@${nameFromId(uri)}@$host"
        }
    }
}
