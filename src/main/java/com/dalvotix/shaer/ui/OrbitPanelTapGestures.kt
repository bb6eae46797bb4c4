/*
 * Installs a tap detector that only handles long presses, passing the release callback and thing
 * to OrbitPanelTapHandler.
 */
package com.dalvotix.shaer.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import com.dalvotix.shaer.model.NiceThing

/**
 * Suspends for as long as detectTapGestures runs in this pointer scope.
 */
internal suspend fun PointerInputScope.detectOrbitLongPress(
    onRelease: (String) -> Unit,
    thing: NiceThing,
): Unit = detectTapGestures(onLongPress = OrbitPanelTapHandler(onRelease, thing))
