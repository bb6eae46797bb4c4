/*
 * Renders the find-account dialog's scrolling form from state the caller owns: each edit goes back
 * through onTypedChange or onHostChange, and the caller supplies feedback, busy and result in
 * return. Find is enabled only when feedback is Valid, the server field is not blank and no lookup
 * is running. Find passes the validated key from feedback, not the raw text, to onFind along with
 * the host. Below the button, result drives a three-way display: nothing before any lookup, an
 * error line on failure, or the found accounts.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.net.FoundIdentity

// Content of the find-account dialog: key and server inputs, the lookup button and its result.
@Suppress("LongParameterList")
@Composable
internal fun FindAccountDialogBody(
    inner: PaddingValues,
    typed: String,
    onTypedChange: (String) -> Unit,
    host: String,
    onHostChange: (String) -> Unit,
    feedback: KeyFeedback,
    pickedHost: String,
    busy: Boolean,
    result: Result<List<FoundIdentity>>?,
    onFind: (String, String) -> Unit,
) {
    // imePadding comes before verticalScroll so the scroll viewport shrinks above the keyboard,
    // while the trailing padding sits inside the scrolled content.
    Column(
        Modifier
            .padding(inner)
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(
            "Which account says it holds this key? The server points, " +
                "and Shaer checks the proof itself.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The red error state needs both Invalid feedback and more than 20 characters, so a
        // 12-character partial key shows only its supporting text, while a 25-character invalid
        // one turns red.
        OutlinedTextField(
            value = typed,
            onValueChange = onTypedChange,
            label = { Text("Key") },
            supportingText = { Text(feedback.supportingText(classifying = false)) },
            isError = feedback is KeyFeedback.Invalid && typed.length > 20,
            minLines = 3,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth().testTag("lookupInput"),
        )
        OutlinedTextField(
            value = host,
            onValueChange = onHostChange,
            label = { Text("Server to ask") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
            modifier = Modifier.fillMaxWidth().testTag("lookupHost"),
        )
        // The safe cast makes a click a no-op if feedback stops being Valid before it lands;
        // enabled already blocks the usual case.
        Button(
            onClick = { (feedback as? KeyFeedback.Valid)?.let { onFind(it.key, host) } },
            enabled = feedback is KeyFeedback.Valid && host.isNotBlank() && !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { ButtonLabel("Find", busy) }
        when {
            // A null result means no lookup has finished yet, so nothing is shown.
            result == null -> Unit
            // Shows the exception's own message, with a fixed fallback when it has none.
            result.isFailure -> Text(
                result.exceptionOrNull()?.message ?: "Couldn't ask that server.",
                color = MaterialTheme.colorScheme.error,
            )
            else -> {
                val accounts = result.getOrNull().orEmpty()
                if (accounts.isEmpty()) {
                    // The message names pickedHost, not the editable host field.
                    Text(
                        "No account on $pickedHost says it holds this key.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // A plain Column keeps every result row inside the outer vertical scroll.
                    Column(verticalArrangement = Arrangement.Top) {
                        accounts.forEach { r ->
                            ListItem(
                                headlineContent = { FoundIdentityHeadline(r) },
                                supportingContent = { FoundIdentitySupporting(r) },
                                trailingContent = { FoundIdentityTrailing() },
                            )
                        }
                    }
                }
            }
        }
    }
}
