/*
 * Sets this note as the reply target when invoked, replacing any note that was targeted before.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import com.dalvotix.shaer.net.C2SNote

internal class PostReaderReplyTo(
    private val note: C2SNote,
    private val replyingToState: MutableState<C2SNote>,
) : () -> Unit {
    override fun invoke() {
        replyingToState.value = note
    }
}
