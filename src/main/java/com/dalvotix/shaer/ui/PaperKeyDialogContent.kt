/*
 * Draws the body of the paper key dialog, where the user either types an existing 24-word key or
 * takes freshly generated words, then passes the resulting seed to onLink. Every piece of state is
 * a MutableState owned by the caller, so mode, typed text, generated seed, checkbox and busy flag
 * outlive this composable and the caller sees each change. Both Link buttons follow the same
 * order: set busy, clear error, call onLink with the seed and a callback. That callback clears
 * busy and stores its message, and a null message leaves no error shown.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.identity.PaperKey

/**
 * Apart from inner and onLink, each parameter is a state holder that this function both reads and
 * writes; inner is the padding handed down by the surrounding layout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PaperKeyDialogContent(
    inner: PaddingValues,
    modeState: MutableState<Mode>,
    errorState: MutableState<String?>,
    newSeedState: MutableState<ByteArray?>,
    typedState: MutableState<String>,
    busyState: MutableState<Boolean>,
    onLink: (ByteArray, (String?) -> Unit) -> Unit,
    wroteDownState: MutableState<Boolean>,
) {
    // Delegating to the passed states means assignments below write straight into the caller's
    // holders, and reads subscribe this composable to their changes.
    var mode by modeState
    var error by errorState
    var newSeed by newSeedState
    var typed by typedState
    var busy by busyState
    var wroteDown by wroteDownState

    // imePadding comes before verticalScroll so the soft keyboard shrinks the scrollable area
    // instead of covering the key field and buttons.
    Column(
        modifier = Modifier
            .padding(inner)
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
            // Choosing HAVE keeps whatever was typed before, so coming back from NEW shows the
            // earlier text again.
            SegmentedButton(
                selected = mode == Mode.HAVE,
                onClick = {
                    mode = Mode.HAVE
                    error = null
                },
                shape = SegmentedButtonDefaults.itemShape(index = 0, count = 2),
            ) { Text("I have a key") }
            // Dropping newSeed means every switch into NEW shows freshly generated words instead
            // of the previous ones, so the confirmation given for the old words is dropped too.
            SegmentedButton(
                selected = mode == Mode.NEW,
                onClick = {
                    mode = Mode.NEW
                    error = null
                    newSeed = null
                    wroteDown = false
                },
                shape = SegmentedButtonDefaults.itemShape(index = 1, count = 2),
            ) { Text("New key") }
        }

        when (mode) {
            Mode.HAVE -> {
                // Recomputed from the current text on every recomposition; only Valid and Invalid
                // produce a supporting line, and any other result leaves it empty.
                val feedback = keyFeedback(typed)
                // The field is red only when the result is Invalid and the text is over 20
                // characters: an invalid 5-character entry stays unflagged, while an invalid
                // 30-character one is flagged.
                OutlinedTextField(
                    value = typed,
                    onValueChange = {
                        typed = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("paperKeyInput"),
                    label = { Text("Paper key") },
                    placeholder = { Text("Enter your 24 words") },
                    supportingText = {
                        when (feedback) {
                            is KeyFeedback.Valid -> Text("Key looks valid")
                            is KeyFeedback.Invalid -> Text("Key is not valid")
                            else -> Unit
                        }
                    },
                    // Only flag the field once enough has been typed to judge it
                    isError = feedback is KeyFeedback.Invalid && typed.length > 20,
                    keyboardOptions = KeyboardOptions(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                    ),
                    minLines = 4,
                )
                // Enabled only for a Valid key and while no link is running, so a second tap
                // cannot start another onLink before the callback clears busy.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        onLink(PaperKey.seed(typed)) { message ->
                            busy = false
                            // A null message clears the error line, and any text is shown in the
                            // error color below the form.
                            error = message
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = feedback is KeyFeedback.Valid && !busy,
                ) {
                    Text(if (busy) "Linking…" else "Link")
                }
            }

            Mode.NEW -> {
                // Generate the seed once and keep it until the user asks for new words
                val seed = newSeed ?: PaperKey.generateSeed().also { newSeed = it }
                // The tertiary container color sets the instruction apart from the words
                // themselves.
                Card(
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                    ),
                ) {
                    Text(
                        "Write these words down and keep them somewhere safe.",
                        modifier = Modifier.padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The grid and the Link button below use the same seed value, so the words shown
                // are exactly the ones whose seed gets linked.
                WordGrid(PaperKey.words(seed))
                // Disabled while busy so the seed cannot be replaced during a link. Clearing
                // newSeed makes the next composition generate a fresh one, and wroteDown is reset
                // because the old confirmation no longer applies.
                TextButton(
                    onClick = {
                        newSeed = null
                        wroteDown = false
                    },
                    enabled = !busy,
                ) {
                    Text("Generate new words")
                }
                HorizontalDivider()
                // The whole row is the toggle target, with a checkbox role for accessibility
                // services. The Checkbox gets a null handler so each tap is handled once, by the
                // row, rather than by both.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .toggleable(
                            value = wroteDown,
                            role = Role.Checkbox,
                            onValueChange = { wroteDown = it },
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = wroteDown, onCheckedChange = null)
                    Spacer(Modifier.width(8.dp))
                    Text("I wrote all 24 words down", style = MaterialTheme.typography.bodyMedium)
                }
                // Linking a new key requires the written-down confirmation, and the same busy
                // handshake as in HAVE mode blocks a second tap until onLink's callback runs.
                Button(
                    onClick = {
                        busy = true
                        error = null
                        onLink(seed) { message ->
                            busy = false
                            error = message
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = wroteDown && !busy,
                ) {
                    Text(if (busy) "Linking…" else "Link")
                }
            }

            else -> {}
        }

        // Placed outside the when so both modes share one message line. It stays until the next
        // callback, text edit or mode switch.
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
