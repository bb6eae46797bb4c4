package com.dalvotix.shaer.ui

/**
 * Does nothing when invoked; one shared instance serves every caller.
 */
private object PostReaderNoOp1 : () -> Unit {
    override fun invoke() {}
}
