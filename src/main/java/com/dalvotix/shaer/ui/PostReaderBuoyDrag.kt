package com.dalvotix.shaer.ui

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.view.View

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.net.C2SNote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Drag handling for the help buoy.
 *
 * While dragging, the buoy offset follows the pointer. On release, the note
 * whose bounds contain the buoy's center (the smallest one if several do) is
 * looked up in the capturable-notes list; if found and an Activity can be
 * reached from the view's context, the note is rendered to a bitmap in
 * [captureScope] and stored together with its help metadata and plain text in
 * [helpCapture]. The buoy offset is reset to zero afterwards in every case.
 */
suspend fun PointerInputScope.buoyDragPointerBlock(
    view: View,
    captureScope: CoroutineScope,
    buoyBounds: MutableState<Rect?>,
    noteBounds: SnapshotStateMap<String, Rect>,
    capturableNotes: List<C2SNote>,
    dalvotix: DalvotixViewModel,
    helpCapture: MutableState<Triple<Bitmap, String, String>?>,
    buoyDrag: MutableState<Offset>,
) {
    // Each drag delta is consumed, so enclosing scrollables do not also react to it. Deltas are
    // added to the current buoyDrag, so the offset is the sum of the drag since the last reset.
    detectDragGestures(
        onDragEnd = {
            // Hit-test the buoy's center against the recorded note bounds,
            // preferring the smallest containing area.
            val center = buoyBounds.value?.center
            val dropId = center?.let { c ->
                noteBounds.entries
                    .filter { (_, r) -> r.contains(c) }
                    .minByOrNull { (_, r) -> r.width * r.height }
                    ?.key
            }
            val targetNote = dropId?.let { id -> capturableNotes.firstOrNull { it.id == id } }
            // Walk the ContextWrapper chain until an Activity is found.
            val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>()
                .firstOrNull()
            if (targetNote != null && activity != null) {
                // Launched in captureScope so the capture can outlive the gesture. launch returns
                // at once, so the offset reset below runs before rendering finishes.
                captureScope.launch { captureBuoyHelp(activity, targetNote, dalvotix, helpCapture) }
            }
            buoyDrag.value = Offset.Zero
        },
        onDragCancel = { buoyDrag.value = Offset.Zero },
        onDrag = { change, drag ->
            change.consume()
            buoyDrag.value = buoyDrag.value + drag
        }
    )
}
