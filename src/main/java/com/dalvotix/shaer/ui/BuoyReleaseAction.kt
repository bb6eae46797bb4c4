/*
 * Runs when a drag ends. It takes the center of the buoy's last recorded bounds, finds a card
 * rectangle that contains it, and looks up the feed note whose id matches that card's key. It then
 * launches captureBuoyHelp in captureScope without waiting for it to finish.
 */
package com.dalvotix.shaer.ui

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.dalvotix.shaer.DalvotixViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dropping the buoy over a note card starts a help capture for that note; the buoy then snaps back.
internal class BuoyReleaseAction(
    private val view: View,
    private val captureScope: CoroutineScope,
    private val buoyBounds: MutableState<Rect?>,
    private val cardBounds: SnapshotStateMap<String, Rect>,
    private val dalvotix: DalvotixViewModel,
    private val helpCapture: MutableState<Triple<Bitmap, String, String>?>,
    private val buoyDrag: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        // If no buoy bounds have been recorded, there is no hit and no capture.
        val buoy = buoyBounds.value
        // The first card rectangle that contains the center wins, so if cards overlap, the map's
        // iteration order decides.
        val hit = buoy?.center
            ?.let { center -> cardBounds.entries.firstOrNull { (_, rect) -> rect.contains(center) } }
        // A card key with no matching note id in the feed gives no note, so no capture starts.
        val note = hit?.let { dalvotix.feed.firstOrNull { n -> n.id == it.key } }
        // A context that is not an Activity skips the capture without any error.
        val activity = view.context as? Activity
        if (note != null && activity != null) {
            // launch returns at once, so the offset reset below runs before the capture ends.
            captureScope.launch {
                captureBuoyHelp(activity, note, dalvotix, helpCapture)
            }
        }
        // Runs whether or not a card was hit.
        buoyDrag.value = Offset.Zero
    }
}
