package com.dalvotix.shaer.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalvotix.shaer.net.FoundIdentity

/** What a typed key amounts to: nothing yet, the did:key it stands for, or why it isn't a key. */
sealed interface KeyFeedback {
    data object Empty : KeyFeedback

    /** A key standing for [did]; [key] is the same did:key, as a lookup sends it. */
    data class Valid(val did: String) : KeyFeedback {
        val key: String get() = did
    }

    data class Invalid(val message: String) : KeyFeedback

    /** The line under a key field; while [classifying] the typed text is still being judged. */
    fun supportingText(classifying: Boolean): String = when {
        classifying -> "Checking…"
        this is Valid -> "Key of ${shortDid(did)}"
        this is Invalid -> message
        else -> "A did:key or the 24 words of a paper key"
    }
}

/** The two ways of linking a paper key: one the person has, or a new one made here. */
enum class Mode { HAVE, NEW }

/** A found account's name, in the find-account list. */
@Composable
internal fun FoundIdentityHeadline(r: FoundIdentity) = Text(r.name)

/** A found account's handle, or its actor id when it has none. */
@Composable
internal fun FoundIdentitySupporting(r: FoundIdentity) =
    Text(r.handle ?: r.actorId, style = MaterialTheme.typography.bodySmall)

/** Every listed account carries a statement for the key that verified on this device. */
@Composable
internal fun FoundIdentityTrailing() =
    Text("Proof checked", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
