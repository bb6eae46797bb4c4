/*
 * Draws a tappable, draggable 🛟 in an 88dp box with 16dp padding, placed at the offset buoyOffset
 * derives from buoyDrag. Drags go to buoyDragGesture, which gets the view, captureScope, view
 * model, helpCapture, buoyDrag, buoyBounds and cardBounds. Taps go to buoyTapGesture with
 * showHelp. After each layout, onGloballyPositioned passes the coordinates to recordBuoyBounds,
 * and the drag handler reads the same buoyBounds.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BuoyContent(val buoyDrag: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Offset>, val view: android.view.View, val captureScope: kotlinx.coroutines.CoroutineScope, val buoyBounds: androidx.compose.runtime.MutableState<androidx.compose.ui.geometry.Rect?>, val cardBounds: androidx.compose.runtime.snapshots.SnapshotStateMap<String, androidx.compose.ui.geometry.Rect>, val dalvotix: com.dalvotix.shaer.DalvotixViewModel, val helpCapture: androidx.compose.runtime.MutableState<kotlin.Triple<android.graphics.Bitmap, String, String>?>, val showHelp: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: androidx.compose.animation.AnimatedVisibilityScope) {
        // Both pointerInput keys are constants, so neither gesture block restarts on
        // recomposition. Keying the tap handler with its own string makes it a separate block from
        // the drag handler.
        Box(Modifier.offset(buoyOffset(buoyDrag)).padding(16.dp).size(88.dp).pointerInput(Unit) { buoyDragGesture(view, captureScope, buoyBounds, cardBounds, dalvotix, helpCapture, buoyDrag) }.pointerInput("buoyTap") { buoyTapGesture(showHelp) }.onGloballyPositioned { coords -> recordBuoyBounds(buoyBounds, coords) }, contentAlignment = Alignment.Center) { Text(text = "🛟", fontSize = 69.sp) }
    }
}
