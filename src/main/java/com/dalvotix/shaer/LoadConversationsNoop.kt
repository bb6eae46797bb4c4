/*
 * A shared callback object whose invocation does nothing, usable wherever a () -> Unit is
 * expected.
 */
package com.dalvotix.shaer

object LoadConversationsNoop : () -> Unit {
    override fun invoke() {
    }
}
