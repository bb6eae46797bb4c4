package com.dalvotix.shaer.ui

/**
 * Same empty behavior as PostReaderNoOp1, but a distinct object instance.
 */
internal object PostReaderNoOp2 : () -> Unit {
    override fun invoke() {}
}
