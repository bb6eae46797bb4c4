package com.dalvotix.shaer.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.IntOffset
import com.dalvotix.shaer.theme.ThemeData
import com.dalvotix.shaer.theme.ThemeDoc
import com.dalvotix.shaer.theme.split
import java.io.File

/**
 * Live scene render: the theme's backdrop nodes drift upwards on the frame clock and
 * wrap around; three stacked copies keep the wrap from showing a gap.
 */
@Composable
fun ThemeSceneView(doc: ThemeDoc, data: ThemeData, baseDir: File, modifier: Modifier = Modifier) {
    // Frame clock in milliseconds, advanced on every frame while the scene is composed.
    val timeMs by produceState(0L) {
        while (true) withInfiniteAnimationFrameMillis { value = it }
    }
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds()) {
        // The stage width that nodes fitted to the width take.
        val w = maxWidth
        // At least 1 so the modulo below never divides by zero before layout gives a height.
        val h = constraints.maxHeight.coerceAtLeast(1)
        // One pixel per 16 ms, wrapping at h: with h = 800, 20000 ms gives 1250 % 800 = 450.
        val drift = (timeMs / 16L % h).toInt()
        for (node in doc.split().second) {
            // Copies at -drift-h, -drift and h-drift; as drift runs 0 until h the frame is always
            // covered.
            Box(Modifier.offset { IntOffset(0, -drift - h) }) {
                BackdropNode(node, doc.palette, data, baseDir, w)
            }
            Box(Modifier.offset { IntOffset(0, -drift) }) {
                BackdropNode(node, doc.palette, data, baseDir, w)
            }
            Box(Modifier.offset { IntOffset(0, h - drift) }) {
                BackdropNode(node, doc.palette, data, baseDir, w)
            }
        }
    }
}
