package com.dalvotix.shaer.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PaperKeyDisposeResult(
    private var newSeed: MutableState<ByteArray?>,
    private val typed: MutableState<String>,
) : DisposableEffectResult {
    // Leaving composition must not leave live seed material in the heap:
    // zero the seed bytes in place and clear the typed key.
    override fun dispose() {
        // Zeroes the existing array, so every holder of this same array sees zeros.
        newSeed.value?.fill(0)
        typed.value = ""
    }
}
