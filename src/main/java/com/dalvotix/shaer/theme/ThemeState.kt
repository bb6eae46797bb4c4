package com.dalvotix.shaer.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Live Compose state telling theme consumers that the theme changed.
 */
object ThemeState {
    /** Monotonic counter bumped on every [bump]. */
    var revision by mutableIntStateOf(0)
        private set

    /** Tell theme consumers the package changed (or was reloaded from a changed file). */
    fun bump() {
        // Each increment is a snapshot write, so any composition reading revision is invalidated
        // and recomposes.
        revision++
    }
}
