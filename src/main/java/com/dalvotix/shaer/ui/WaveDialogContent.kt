/*
 * Builds the wave dialog card for one contact, with three preset greeting buttons, an optional
 * follow step and a dismiss button. Three MutableStates drive it together. While sending is true,
 * every button is disabled. vragenOmVriendschap switches the follow area between an offer button
 * and a confirmation step. Clearing waveTarget closes the dialog. Each sending click handler sets
 * sending first, calls the view model and, in its callback, clears sending and resets waveTarget
 * only on success.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.ConversationKey

// Greeting choices for a contact, with an optional follow request.
@Composable
fun WaveDialogContent(
    name: String,
    icon: String,
    model: DalvotixViewModel,
    uri: String,
    vragenOmVriendschap: MutableState<Boolean>,
    sending: MutableState<Boolean>,
    waveTarget: MutableState<Triple<String, String, String>?>,
) {
    // The Unit key keeps the tap detector from restarting on recomposition, and because padding
    // comes after pointerInput, taps on the padded border are caught too.
    Column(
        modifier = Modifier
            .pointerInput(Unit, WavePointerInput())
            .padding(20.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(name, motive = false, icon = icon)
        Text("Say hello to ${name}?", style = MaterialTheme.typography.titleMedium)
        // Each pair is (message text, button label), and only the wave differs: it sends just the
        // emoji while its label adds a word. These buttons are also disabled while the follow
        // question is open, so no greeting can be sent from the confirmation step.
        listOf("👋" to "👋 Wave", "Call me" to "Call me", "Thank you!" to "Thank you!").forEach { (text, label) ->
            Button(
                onClick = WaveClick(model, uri, text, sending, waveTarget),
                modifier = Modifier.fillMaxWidth(), enabled = !isSending(sending) && !isAskingFriendship(vragenOmVriendschap),
                content = WaveLabel(label))
        }
        // The follow request is only offered for one-to-one contacts that are not followed yet.
        if (uri !in model.followingUris && ConversationKey.participants(uri).size <= 1) {
            if (!isAskingFriendship(vragenOmVriendschap)) {
                // remember keyed on vragenOmVriendschap reuses one click instance across
                // recompositions until a different state object is passed in.
                OutlinedButton(onClick = remember(vragenOmVriendschap) { FriendshipQuestionClick(vragenOmVriendschap) },
                    modifier = Modifier.fillMaxWidth(), enabled = !isSending(sending),
                    content = FriendshipQuestionLabel(model))
            } else {
                // The hint and both follow labels switch on model.caps.following, so all three
                // texts must stay consistent with each other.
                Text(if (model.caps.following) "Then $name sees that you follow them." else "Your guardians decide this one. They will get the question.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall)
                Button(onClick = SendFollowClick(model, uri, sending, waveTarget),
                    modifier = Modifier.fillMaxWidth(), enabled = !isSending(sending),
                    content = SendFollowLabel(model))
            }
        }
        // Disabled while sending, so the dialog cannot be closed before a pending message or
        // follow reports back.
        TextButton(onClick = remember(vragenOmVriendschap) { DismissWaveClick(vragenOmVriendschap, waveTarget) },
            enabled = !isSending(sending), content = DismissWaveLabel(vragenOmVriendschap))
    }
}

/** Swallows taps on the card's empty space, so they never reach what lies beneath the dialog. */
internal class WavePointerInput : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() = detectTapGestures { }
}

/** Sends [text] as a message to [uri]; the dialog closes once it went out, and stays open on failure. */
internal class WaveClick(
    private val model: DalvotixViewModel,
    private val uri: String,
    private val text: String,
    private val sending: MutableState<Boolean>,
    private val waveTarget: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // Set before the call so every button is disabled at once, which blocks a second tap from
        // sending a duplicate.
        sending.value = true
        // A null replyTo and an empty attachment list make this a plain new message.
        model.message(uri, text, replyTo = null, attachments = emptyList()) { ok ->
            sending.value = false
            // Since sending is cleared before this check, a failed send re-enables the buttons for
            // another try.
            if (ok) setWaveTarget(waveTarget, null)
        }
    }
}

/**
 * Wraps a label string as the RowScope content lambda that Button expects.
 */
internal fun WaveLabel(label: String): @Composable RowScope.() -> Unit = { Text(label) }

/**
 * Reading the state value inside a composable subscribes it, so the buttons recompose when sending
 * changes.
 */
internal fun isSending(sending: MutableState<Boolean>): Boolean = sending.value

internal fun isAskingFriendship(vragenOmVriendschap: MutableState<Boolean>): Boolean = vragenOmVriendschap.value

/** Opens the follow question; nothing is sent yet. */
internal class FriendshipQuestionClick(private val vragenOmVriendschap: MutableState<Boolean>) : () -> Unit {
    /**
     * Swaps the offer button for the confirmation step on the next recomposition and also disables
     * the wave buttons.
     */
    override fun invoke() { vragenOmVriendschap.value = true }
}

/**
 * caps.following is read when the label composes, not when this lambda is built.
 */
internal fun FriendshipQuestionLabel(model: DalvotixViewModel): @Composable RowScope.() -> Unit =
    { Text(if (model.caps.following) "Follow" else "Ask to follow") }

/** Sends the follow; the dialog closes once the server answered (sent, or held for the guardians). */
internal class SendFollowClick(
    private val model: DalvotixViewModel,
    private val uri: String,
    private val sending: MutableState<Boolean>,
    private val waveTarget: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        sending.value = true
        // Any non-null outcome closes the dialog, whatever its value. A null outcome leaves it
        // open with sending cleared, so the user can retry.
        model.follow(uri) { outcome ->
            sending.value = false
            if (outcome != null) setWaveTarget(waveTarget, null)
        }
    }
}

internal fun SendFollowLabel(model: DalvotixViewModel): @Composable RowScope.() -> Unit =
    { Text(if (model.caps.following) "Yes, follow" else "Ask my guardians") }

/** With the follow question open this only closes the question; otherwise it closes the dialog. */
internal class DismissWaveClick(
    private val vragenOmVriendschap: MutableState<Boolean>,
    private val waveTarget: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        // From the confirmation step, closing the dialog takes two taps, because the first one
        // only clears vragenOmVriendschap.
        if (vragenOmVriendschap.value) vragenOmVriendschap.value = false else setWaveTarget(waveTarget, null)
    }
}

/**
 * The state is read inside the lambda, so the text tracks the current value on each recomposition.
 */
internal fun DismissWaveLabel(vragenOmVriendschap: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { Text(if (vragenOmVriendschap.value) "Back" else "Not now") }
