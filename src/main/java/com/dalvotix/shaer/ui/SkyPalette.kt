package com.dalvotix.shaer.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb

/**
 * The app's sky backdrop: a single background color picked from [presets],
 * persisted in SharedPreferences.
 */
object SkyPalette {
    val presets = listOf(
        Color(0xFF5A32E6), Color(0xFF1E6AE1), Color(0xFF0E9B8A),
        Color(0xFF2E7D32), Color(0xFFF59E0B),
        Color(0xFFFF6B4A), Color(0xFFE255A1), Color(0xFF1F2937)
    )

    /**
     * First preset until load finds a stored color.
     */
    var color by mutableStateOf(presets.first())
        private set
    /** Ink that reads on the current sky; flips dark on light bases. */
    val onSky: Color get() = if (color.luminance() > 0.5f) Color(0xFF1F2430) else Color.White

    fun load(context: Context) {
        // 0 means nothing stored, so a stored fully transparent black is never restored.
        val v = context.getSharedPreferences("shaer_sky", Context.MODE_PRIVATE).getInt("argb", 0)
        if (v != 0) color = Color(v)
    }
    fun set(context: Context, c: Color) {
        color = c
        // apply() writes in the background; the in-memory color changes at once.
        context.getSharedPreferences("shaer_sky", Context.MODE_PRIVATE).edit().putInt("argb", c.toArgb()).apply()
    }
}
