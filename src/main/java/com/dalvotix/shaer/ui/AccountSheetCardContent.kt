/*
 * Builds the scrolling body of the account settings card as a single composable column. The class
 * holds the view model and two MutableState flags that the caller owns. The two navigation buttons
 * only set those flags to true, so opening and later resetting the guardianship and hi log sheets
 * is left to the caller. Sky colour taps go through SkyPalette.set with the current Android
 * Context. The paper key section is composed only while the view model's phase is Connected.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.DalvotixViewModel

// Account settings card content: server connect, sky colour, follow QR,
// feed controls, navigation rows for guardianship / hi log, and the
// paper key. onDismiss is invoked by the Done button.
internal class AccountSheetCardContent(
    private val dalvotix: DalvotixViewModel,
    private val onDismiss: () -> Unit,
    private val showGuardianship: MutableState<Boolean>,
    private val showHi: MutableState<Boolean>,
) {
    
    /**
     * Declared as operator invoke so an instance is called like a composable function, for example
     * content(scope) inside the card.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // verticalScroll with rememberScrollState keeps the scroll offset across recompositions,
        // and spacedBy puts 12 dp between every child, dividers included.
        Column(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DalvotixConnectContent(dalvotix)

            HorizontalDivider()

            // Sky colour picker
            Text("Sky colour", style = MaterialTheme.typography.titleSmall)
            // The Context is read here because composition locals can only be read during
            // composition, not inside the clickable lambda below.
            val skyCtx = androidx.compose.ui.platform.LocalContext.current
            androidx.compose.foundation.layout.Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = androidx.compose.ui.Alignment.Top,
            ) {
                // Draws one 34 dp swatch per preset, 8 dp apart; if SkyPalette.color equals none
                // of the presets, no swatch gets the ring.
                SkyPalette.presets.forEach { c ->
                    val selected = c == SkyPalette.color
                    // clip comes before background and clickable so that both the fill and the
                    // touch ripple stay circular; the selected swatch adds a 3 dp white ring.
                    Box(modifier = 
                        Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(c)
                            .then(
                                if (selected) Modifier.border(3.dp, Color.White, CircleShape)
                                else Modifier
                            )
                            .clickable { SkyPalette.set(skyCtx, c) }
                    )
                }
            }

            HorizontalDivider()

            // QR code
            Text("Your follow code", style = MaterialTheme.typography.titleSmall)
            // The image address is myActorId with "/follow-qr.png" appended, so an actor id "A"
            // gives "A/follow-qr.png".
            val qr = rememberRemoteBitmap(dalvotix.myActorId + "/follow-qr.png")
            // While the bitmap is null nothing is drawn, and the 180 dp slot takes no space.
            qr?.let {
                // align resolves against this Column's ColumnScope, so the image is centred
                // horizontally.
                Image(
                    bitmap = it,
                    contentDescription = "Follow QR",
                    modifier = Modifier
                        .size(180.dp)
                        .align(androidx.compose.ui.Alignment.CenterHorizontally),
                )
            }

            HorizontalDivider()

            // Inbox Zero mode toggle.
            InboxZeroToggle(dalvotix)

            HorizontalDivider()

            // Navigation rows to the guardianship and hi log sheets.
            androidx.compose.material3.OutlinedButton(
                onClick = { showGuardianship.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Under someone's protection") }
            // Same as the button above: it only raises the caller's flag.
            androidx.compose.material3.OutlinedButton(
                onClick = { showHi.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Hi log") }

            // Paper key — only shown while connected.
            val c = dalvotix.phase as? DalvotixViewModel.Phase.Connected
            // c is null here unless phase is Connected, so the divider and paper key are both
            // left out, and the key always uses the connected server's actorId.
            c?.let {
                HorizontalDivider()
                // The key is tied to the actor id carried by the Connected phase, not to
                // myActorId.
                PaperKeySection(dalvotix, it.server.actorId)
            }

            // Aligned to the end edge; it only calls onDismiss, so closing the card is up to the
            // caller.
            androidx.compose.material3.Button(
                onClick = onDismiss,
                modifier = Modifier.align(androidx.compose.ui.Alignment.End),
            ) { Text("Done") }
        }
    }
}
