/*
 * Action that passes null to setWaveTarget for the held waveTarget state when invoked.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState

internal class ResetWaveTargetAction(
    private val waveTarget: MutableState<Triple<String, String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setWaveTarget(waveTarget, null)
    }
}
