package com.dalvotix.shaer.ui

import androidx.compose.ui.geometry.Offset
import com.dalvotix.shaer.model.NiceThing

/**
 * The orbit panel's long press: releases [thing] by passing only its id to onRelease.
 */
internal class OrbitPanelTapHandler(
    private val onRelease: (String) -> Unit,
    private val thing: NiceThing,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = onRelease(thing.id)
}
