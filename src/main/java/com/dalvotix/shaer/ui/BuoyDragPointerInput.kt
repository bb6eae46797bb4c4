/*
 * Sets up drag gestures on the buoy with three handlers that share one offset. Each movement adds
 * to buoyDrag, a release runs BuoyReleaseAction, and a cancel sets the offset back to zero. The
 * caller's state objects go straight to the release action, so it reads the same bounds, card map
 * and capture slot the caller holds.
 */
package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dalvotix.shaer.DalvotixViewModel
import kotlinx.coroutines.CoroutineScope

internal class BuoyDragPointerInput(
    private val view: View,
    private val captureScope: CoroutineScope,
    private val buoyBounds: MutableState<Rect?>,
    private val cardBounds: SnapshotStateMap<String, Rect>,
    private val dalvotix: DalvotixViewModel,
    private val helpCapture: MutableState<Triple<Bitmap, String, String>?>,
    private val buoyDrag: MutableState<Offset>,
) : suspend (PointerInputScope) -> Unit {
    /**
     * Suspends for as long as the pointer input is active, with detectDragGestures handling one
     * gesture after another.
     */
    override suspend fun invoke(scope: PointerInputScope) {
        // The handlers share one buoyDrag state, so release or a cancel resets what the drags wrote.
        scope.detectDragGestures(
            onDragEnd = BuoyReleaseAction(view, captureScope, buoyBounds, cardBounds, dalvotix, helpCapture, buoyDrag),
            onDragCancel = { buoyDrag.value = Offset.Zero },
            onDrag = BuoyDragAmountHandler(buoyDrag),
        )
    }
}
