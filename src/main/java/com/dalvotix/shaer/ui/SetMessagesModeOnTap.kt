package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** A tap switches to messages mode. */
private fun setMessagesModeOnTap(messagesMode: MutableState<Boolean>): (Offset) -> Unit =
    { _: Offset -> messagesMode.value = true }
