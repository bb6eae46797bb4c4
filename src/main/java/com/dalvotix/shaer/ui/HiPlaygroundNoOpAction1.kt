package com.dalvotix.shaer.ui

/**
 * A single shared action whose invoke does nothing and returns immediately.
 */
internal object HiPlaygroundNoOpAction1 : () -> Unit {
    override fun invoke() {}
}
