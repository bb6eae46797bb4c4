/*
 * A single shared action that does nothing, for places that need a no-argument callback.
 */
package com.dalvotix.shaer.ui

internal object PostReaderNoOp : () -> Unit {
    override fun invoke() {}
}
