/*
 * Switches replying state on; nothing here ever turns it back off.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState

internal class PostReaderStartReply(private val replyingState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        replyingState.value = true
    }
}
