package com.dalvotix.shaer.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.dalvotix.shaer.theme.Node
import com.dalvotix.shaer.theme.ThemeData
import com.dalvotix.shaer.theme.ThemeDoc
import java.io.File

/**
 * Live scene render: the theme's backdrop nodes drift upwards on the frame clock and
 * wrap around; three stacked copies keep the wrap from showing a gap.
 */
@Composable
fun ThemeSceneView(data: ThemeData, baseDir: File, modifier: Modifier = Modifier) {
    val doc: ThemeDoc = data.doc
    // Frame clock in milliseconds, advanced on every frame while the scene is composed.
    val timeMs by produceState(0L) {
        while (true) withInfiniteAnimationFrameMillis { value = it }
    }
    BoxWithConstraints(modifier.fillMaxSize().clipToBounds()) {
        // Width in dp; Row children are offset by percentages of it.
        val w = maxWidth.value
        // At least 1 so the modulo below never divides by zero before layout gives a height.
        val h = constraints.maxHeight.coerceAtLeast(1)
        // One pixel per 16 ms, wrapping at h: with h = 800, 20000 ms gives 1250 % 800 = 450.
        val drift = (timeMs / 16L % h).toInt()
        for (node in doc.backdrop) {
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

@Composable
private fun BackdropNode(node: Node, palette: Map<String, Long>, data: ThemeData, baseDir: File, w: Float) {
    when (node) {
        is Node.Image -> RememberAsset(assetFile(baseDir, node.src))?.let { bmp ->
            Image(bmp, contentDescription = node.src, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.Fit)
        }
        is Node.Fill -> Box(Modifier.fillMaxWidth().background(resolveBg(node.color, palette) ?: Color.Transparent))
        is Node.Gradient -> Box(
            Modifier.fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        node.colors.map { resolveBg(it, palette) ?: Color.Transparent }, 0f, node.height?.toFloat()?.coerceAtLeast(1f) ?: Float.POSITIVE_INFINITY
                    )
                )
        )
        is Node.Row -> Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // x and y are percent of width: w = 400 and x = 25 gives 100 dp.
            node.children.forEach { Box(Modifier.offset((w * it.x / 100).dp, (w * it.y / 100).dp)) { BackdropNode(it.node, palette, data, baseDir, w) } }
        }
        is Node.Column -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) { node.children.forEach { BackdropNode(it, palette, data, baseDir, w) } }
        is Node.Span -> Box(Modifier.fillMaxWidth()) { BackdropNode(node.node, palette, data, baseDir, w) }
        else -> Unit
    }
}
