package com.dalvotix.shaer.ui

/**
 * Same as HiPlaygroundNoOpAction1: a singleton whose invoke does nothing.
 */
private object HiPlaygroundNoOpAction2 : () -> Unit {
    override fun invoke() {}
}
