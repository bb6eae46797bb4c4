/*
 * Wraps setting openThread to null as a no-argument callback.
 */
package com.dalvotix.shaer.ui

internal class CloseThreadAction(val openThread: androidx.compose.runtime.MutableState<String?>) : () -> kotlin.Unit {
    override operator fun invoke() { setOpenThread(openThread, null) }
}
