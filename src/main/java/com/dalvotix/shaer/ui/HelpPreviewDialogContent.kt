/*
 * Lays out the help preview as one vertical column: a title, the image in a scrollable area, an
 * editable message, a warning when there are no guardians, and the Cancel and Send buttons. The
 * message text lives in the caller's MutableState. Edits are written back to that state, and Send
 * passes its current value to onSend. The guardian count decides whether the warning shows and
 * whether Send is enabled.
 */
package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * The help preview dialog's card content: shows the image about to go out,
 * an editable message, and cancel/send buttons. Sending is only enabled
 * when the account has at least one Guardian.
 */
@Composable
internal fun HelpPreviewDialogContent(
    guardians: Int,
    bmp: Bitmap,
    words: MutableState<String>,
    onDismiss: () -> Unit,
    onSend: (String) -> Unit,
) {
    // The column takes 92% of the height it is offered, and its children sit 10dp apart.
    Column(
        modifier = Modifier
            .padding(16.dp)
            .fillMaxWidth()
            .fillMaxHeight(fraction = 0.92f),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Send this to your Guardians?",
            style = MaterialTheme.typography.titleMedium,
        )

        // The image takes the free space; scroll it if needed rather than
        // stretch the dialog off-screen.
        Box(
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .verticalScroll(rememberScrollState()),
            contentAlignment = Alignment.TopStart,
        ) {
            // The bitmap is wrapped anew on each recomposition, since the call is not remembered.
            // Its width follows the column.
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "The situation",
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Each keystroke goes straight into the caller's state, so the caller can keep the draft
        // or reset it.
        OutlinedTextField(
            value = words.value,
            onValueChange = { words.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message") },
        )

        // Only a count of exactly zero shows this warning. A negative count shows no warning, yet
        // Send stays disabled because of the `> 0` check.
        if (guardians == 0)
            Text(
                text = "No Guardians on this account.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )

        // Aligned to the end inside the start-aligned column.
        Row(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {

            OutlinedButton(
                onClick = onDismiss,
            ) {
                Text("Cancel")
            }

            // Reads words.value at click time, so the latest edit is what gets sent.
            Button(
                onClick = { onSend(words.value) },
                enabled = guardians > 0
            ) {
                Text("Send")
            }
        }
    }
}
