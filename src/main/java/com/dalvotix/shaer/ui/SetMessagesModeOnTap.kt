package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** A tap switches to messages mode. */
internal fun setMessagesModeOnTap(messagesMode: MutableState<Boolean>): (Offset) -> Unit =
    { _: Offset -> messagesMode.value = true }
