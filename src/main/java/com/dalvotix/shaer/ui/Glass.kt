/*
 * Two composables wrap content in a clipped, rounded box that blurs the backdrop tracked by the
 * given HazeState, lays a translucent tint over it, adds a thin white border and sets the default
 * content color for children. GlassCard uses fixed colors, while GlassBubble takes its colors from
 * SkyPalette and the mine flag.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeChild

@Composable
fun GlassCard(
    hazeState: HazeState,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable () -> Unit,
) {
    // Clipping comes before hazeChild, so the blur and tint stay inside the shape, and the border
    // is drawn over them along the same shape.
    Box(
        modifier = modifier
            .clip(shape)
            .hazeChild(hazeState) {
                blurRadius = 24.dp
                backgroundColor = Color(0xFF5A32E6)
                tints = listOf(HazeTint(Color.White.copy(alpha = 0.5f)))
            }
            .border(BorderStroke(0.5.dp, Color.White.copy(alpha = 0.6f)), shape),
        propagateMinConstraints = false,
    ) {
        CompositionLocalProvider(LocalContentColor provides Color(0xFF11131A)) {
            content()
        }
    }
}

@Composable
fun GlassBubble(
    hazeState: HazeState,
    mine: Boolean,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable () -> Unit,
) {
    val sky = SkyPalette.color
    Box(
        modifier = modifier
            .clip(shape)
            .hazeChild(hazeState, block = remember(sky, mine) {
                {
                    blurRadius = 24.dp
                    backgroundColor = sky
                    // For example, a bubble with mine true gets a sky tint at alpha 0.55, and any
                    // other bubble gets white at 0.5.
                    tints = listOf(
                        HazeTint(
                            (if (mine) sky else Color.White)
                                .copy(alpha = if (mine) 0.55f else 0.5f),
                        ),
                    )
                }
            })
            .border(BorderStroke(0.5.dp, Color.White.copy(alpha = 0.5f)), shape),
        propagateMinConstraints = false,
    ) {
        // The text color follows the tint: onSky over a sky-tinted bubble, and the same fixed
        // color as GlassCard over a white one.
        CompositionLocalProvider(
            LocalContentColor provides (if (mine) SkyPalette.onSky else Color(0xFF11131A)),
        ) {
            content()
        }
    }
}
