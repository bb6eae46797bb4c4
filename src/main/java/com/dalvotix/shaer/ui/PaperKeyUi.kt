package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.SecureFlagPolicy

import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.identity.DataIntegrity
import com.dalvotix.shaer.identity.Ed25519
import com.dalvotix.shaer.identity.PaperKey
import com.dalvotix.shaer.net.FoundIdentity

import java.net.URI

/** The paper-key section of an account: lists the linked paper keys and offers to link,
    unlink and look up accounts by key. */
@Composable
fun PaperKeySection(dalvotix: DalvotixViewModel, actorId: String) {
    val linking = remember { mutableStateOf(false) }
    val lookingUp = remember { mutableStateOf(false) }
    val unlinking = remember { mutableStateOf<String?>(null) }
    val flash = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(actorId) { dalvotix.loadIdentity(true) }

    val identity = dalvotix.identity

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Paper key",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "A key that exists only on paper. Linked to this account, it proves that a new" +
                " account is still you when you move.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // A server without a paper-key endpoint can't bind a key, so the section says so
        // instead of offering to link one.
        when {
            // The bar shows only while nothing has loaded yet. A reload after the first load keeps
            // showing the last identity.
            identity == null && dalvotix.identityLoading ->
                LinearProgressIndicator(Modifier.fillMaxWidth())

            identity == null ->
                Text(
                    "Couldn't read this account just now.",
                    style = MaterialTheme.typography.bodySmall,
                )

            identity.endpoint == null ->
                Text(
                    "This server doesn't accept paper keys yet.",
                    style = MaterialTheme.typography.bodySmall,
                )

            else -> {
                identity.linked.forEach { did ->
                    ListItem(
                        headlineContent = {
                            Text(shortDid(did), fontFamily = FontFamily.Monospace)
                        },
                        supportingContent = { Text("Shaer account") },
                        trailingContent = {
                            TextButton(onClick = { unlinking.value = did }) { Text("Unlink") }
                        },
                        colors = ListItemDefaults.colors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                        ),
                    )
                }

                FilledTonalButton(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        flash.value = null
                        linking.value = true
                    },
                ) {
                    Text(if (identity.linked.isEmpty()) "Link a paper key" else "Link another paper key")
                }
            }
        }

        TextButton(onClick = { lookingUp.value = true }) {
            Text("Find a Shaer account by paper key")
        }

        flash.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    if (linking.value) {
        PaperKeyDialog(
            onLink = { seed, done ->
                dalvotix.linkIdentity(seed) { error ->
                    done(error)
                    if (error == null) {
                        linking.value = false
                        flash.value = "Paper key linked."
                    }
                }
            },
            onClose = { linking.value = false },
        )
    }
    if (lookingUp.value) {
        // The search starts on this account's own server.
        val ownServer = runCatching { URI(actorId).authority }.getOrNull().orEmpty()
        FindAccountDialog(
            ownHost = ownServer,
            onFind = { key, host, done -> dalvotix.findIdentity(key, host, done) },
            onClose = { lookingUp.value = false },
        )
    }

    unlinking.value?.let { did ->
        AlertDialog(
            onDismissRequest = { unlinking.value = null },
            title = { Text("Unlink this paper key?") },
            text = {
                Text(
                    "${shortDid(did)} will no longer prove this account. The paper itself" +
                        " still works; you can link it again later.",
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    unlinking.value = null
                    flash.value = null
                    dalvotix.unlinkIdentity(did) { error -> flash.value = error }
                }) { Text("Unlink") }
            },
            dismissButton = { TextButton(onClick = { unlinking.value = null }) { Text("Cancel") } },
        )
    }
}

/**
 * For example, a 32-character DID shows as its first 16 characters, "…", and its last 4: 21
 * characters in all. A DID of 24 characters or fewer is shown whole.
 */
fun shortDid(did: String): String =
    // Long DIDs keep their start and end, enough to tell two apart.
    if (did.length <= 24) did else did.take(16) + "…" + did.takeLast(4)

/**
 * What to say about a typed paper key: nothing while it is blank, the did:key it derives
 * to when it is a key, or why it isn't one. The derived seed is wiped after use.
 */
fun keyFeedback(typed: String): KeyFeedback {
    if (typed.isBlank()) return KeyFeedback.Empty
    return try {
        val seed = PaperKey.seed(typed)
        try {
            KeyFeedback.Valid(
                DataIntegrity.didKey(Ed25519.publicKey(seed)),
            )
        } finally {
            // Wiped even when publicKey or didKey throws. Only PaperKey.Failure becomes Invalid;
            // any other exception reaches the caller with the seed already zeroed.
            seed.fill(0)
        }
    } catch (failure: PaperKey.Failure) {
        KeyFeedback.Invalid(failure.message ?: "That isn't a paper key.")
    }
}

/**
 * Accepts either a did:key, taken as it is, or a paper key, which is turned into its did:key.
 */
fun lookupFeedback(typed: String): KeyFeedback {
    val t = typed.trim()
    // The prefix check ignores case, and the did is returned exactly as trimmed, not lowercased.
    // Text without the prefix goes to keyFeedback untrimmed.
    if (t.startsWith("did:", ignoreCase = true)) {
        return if (DataIntegrity.publicKeyFromDidKey(t) != null) {
            KeyFeedback.Valid(t)
        } else {
            KeyFeedback.Invalid("That isn't an Ed25519 did:key.")
        }
    }
    return keyFeedback(typed)
}

/** Sheet for finding the accounts on a server that a did:key or paper key is linked to. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindAccountDialog(
    ownHost: String,
    onFind: (String, String, (Result<List<FoundIdentity>>) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // This state lives inside the dialog, so each opening starts blank, with the own server
        // filled in.
        val typed = remember { mutableStateOf("") }
        val host = remember { mutableStateOf(ownHost) }
        val busy = remember { mutableStateOf(false) }
        val result = remember { mutableStateOf<Result<List<FoundIdentity>>?>(null) }
        val askedHost = remember { mutableStateOf("") }

        // The typed key is dropped when the sheet goes away.
        DisposableEffect(Unit) {
            onDispose { typed.value = "" }
        }

        // Worked out again on every recomposition. For a paper key this derives and wipes a seed
        // each time.
        val feedback = lookupFeedback(typed.value)

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Find a Shaer account") },
                    navigationIcon = {
                        IconButton(onClick = onClose) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Close")
                        }
                    },
                )
            },
        ) { padding ->
            // The body stands apart in FindAccountDialogBody, which also lists the accounts found.
            FindAccountDialogBody(
                padding, typed.value, { typed.value = it; result.value = null },
                host.value, { host.value = it.trim(); result.value = null },
                feedback, askedHost.value, busy.value, result.value,
            ) { did, asked ->
                busy.value = true
                result.value = null
                // Kept apart from the field, so the answer names the server actually asked.
                askedHost.value = asked
                onFind(did, asked) { found ->
                    busy.value = false
                    result.value = found
                }
            }
        }
    }
}

/** Sheet for linking a paper key: either one the person already has, or a newly made one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaperKeyDialog(
    onLink: (ByteArray, (String?) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            securePolicy = SecureFlagPolicy.SecureOn,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val mode = remember { mutableStateOf(Mode.HAVE) }
        val pasted = remember { mutableStateOf("") }
        // Generated on entering the generate branch, not on every recomposition.
        val seed = remember { mutableStateOf<ByteArray?>(null) }
        val wroteItDown = remember { mutableStateOf(false) }
        val working = remember { mutableStateOf(false) }
        val failure = remember { mutableStateOf<String?>(null) }

        // Wipes the key material when the sheet leaves composition.
        DisposableEffect(Unit) {
            onDispose {
                // Zeroes in place the same array that the NEW branch handed to onLink, so the
                // caller must be done with those bytes by the time the sheet leaves composition.
                seed.value?.fill(0)
                pasted.value = ""
            }
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Link a paper key") },
                    navigationIcon = {
                        IconButton(onClick = onClose, enabled = !working.value) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Cancel")
                        }
                    },
                )
            },
        ) { padding ->
            // The body stands apart in PaperKeyDialogContent, which can also draw new words.
            PaperKeyDialogContent(padding, mode, failure, seed, pasted, working, onLink, wroteItDown)
        }
    }
}

@Composable
internal fun WordGrid(words: List<String>) {
    // Two columns, filled top to bottom: the first half of the words, then the rest.
    val perColumn = (words.size + 1) / 2
    Row(Modifier.fillMaxWidth()) {
        listOf(0, perColumn).forEach { start ->
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                (start until minOf(start + perColumn, words.size)).forEach { i ->
                    Row {
                        Text(
                            "${i + 1}".padStart(2),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontFamily = FontFamily.Monospace,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            words[i],
                            style = MaterialTheme.typography.bodyLarge,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }
    }
}
