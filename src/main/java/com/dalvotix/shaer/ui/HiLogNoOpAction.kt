/*
 * A shared single instance of a callback that does nothing when invoked.
 */
package com.dalvotix.shaer.ui

internal object HiLogNoOpAction : () -> Unit {
    override fun invoke() {}
}
