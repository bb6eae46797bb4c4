/*
 * Turns an unblock callback into a no-argument action bound to one thing's id.
 */
package com.dalvotix.shaer.ui

import com.dalvotix.shaer.model.NiceThing

internal class OrbitUnblockAction(
    private val onUnblock: (String) -> Unit,
    private val thing: NiceThing,
) : () -> Unit {
    override fun invoke() = onUnblock(thing.id)
}
