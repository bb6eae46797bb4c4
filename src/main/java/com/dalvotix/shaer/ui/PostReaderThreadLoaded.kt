/*
 * Applies a thread load result to the reader's state holders, where a null result means the load
 * failed; loading is cleared in both cases.
 */
package com.dalvotix.shaer.ui

import androidx.compose.runtime.MutableState
import com.dalvotix.shaer.net.C2SNote
import com.dalvotix.shaer.net.ThreadRead

internal class PostReaderThreadLoaded(
    private val threadState: MutableState<List<C2SNote>>,
    private val hiddenRepliesState: MutableState<Int>,
    private val threadFailedState: MutableState<Boolean>,
    private val threadNotSharedState: MutableState<Boolean>,
    private val threadLoadingState: MutableState<Boolean>,
) : (ThreadRead?) -> Unit {
    override fun invoke(thread: ThreadRead?) {
        // A null result leaves an empty note list and a hidden count of 0.
        threadState.value = thread?.notes ?: emptyList()
        hiddenRepliesState.value = thread?.hidden ?: 0
        threadFailedState.value = thread == null
        // Not-shared is set only for a non-null result whose shared flag is false, so a failed
        // load never also shows as not shared.
        threadNotSharedState.value = thread != null && !thread.shared
        threadLoadingState.value = false
    }
}
