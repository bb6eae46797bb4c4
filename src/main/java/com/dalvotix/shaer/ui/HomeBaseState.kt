package com.dalvotix.shaer.ui

import android.graphics.Bitmap
import android.view.View
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import com.dalvotix.shaer.DalvotixViewModel
import kotlinx.coroutines.CoroutineScope

// The home screen's state holders, read and written through these small helpers by the pieces
// HomeBase places: the menu, the help overlay, the open thread, the buoy and the wave dialog.

internal fun isMenuOpen(menuOpen: MutableState<Boolean>): Boolean = menuOpen.value
internal fun setMenuOpen(menuOpen: MutableState<Boolean>, open: Boolean) { menuOpen.value = open }
internal fun setShowHelp(showHelp: MutableState<Boolean>, show: Boolean) { showHelp.value = show }
internal fun setMotionPaused(motionPaused: MutableState<Boolean>, paused: Boolean) { motionPaused.value = paused }

/** The thread the messages panel shows: the last one opened, kept while the panel animates out. */
internal fun currentThread(lastThread: MutableState<String?>): String? = lastThread.value
internal fun setOpenThread(openThread: MutableState<String?>, counterpart: String?) { openThread.value = counterpart }

internal fun setHelpCapture(
    helpCapture: MutableState<Triple<Bitmap, String, String>?>,
    capture: Triple<Bitmap, String, String>?,
) { helpCapture.value = capture }

/** Who the wave dialog greets: their uri, name and icon; null closes it. */
internal fun setWaveTarget(
    waveTarget: MutableState<Triple<String, String, String>?>,
    target: Triple<String, String, String>?,
) { waveTarget.value = target }

// The home buoy: dragged onto a card it starts a help capture, tapped it opens help.
internal fun buoyOffset(buoyDrag: MutableState<Offset>): Density.() -> IntOffset = PostReaderBuoyOffset(buoyDrag)

internal suspend fun PointerInputScope.buoyDragGesture(
    view: View,
    captureScope: CoroutineScope,
    buoyBounds: MutableState<Rect?>,
    cardBounds: SnapshotStateMap<String, Rect>,
    dalvotix: DalvotixViewModel,
    helpCapture: MutableState<Triple<Bitmap, String, String>?>,
    buoyDrag: MutableState<Offset>,
) = BuoyDragPointerInput(view, captureScope, buoyBounds, cardBounds, dalvotix, helpCapture, buoyDrag).invoke(this)

internal suspend fun PointerInputScope.buoyTapGesture(showHelp: MutableState<Boolean>) =
    BuoyTapPointerInput(showHelp).invoke(this)

internal fun recordBuoyBounds(buoyBounds: MutableState<Rect?>, coordinates: LayoutCoordinates) =
    BuoyBoundsUpdater(buoyBounds).invoke(coordinates)

/** The help overlay's close label. */
internal fun helpCloseLabel(): @Composable RowScope.() -> Unit = { Text("Close") }
