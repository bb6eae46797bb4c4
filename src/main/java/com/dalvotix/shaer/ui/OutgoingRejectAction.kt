/*
 * Wraps rejection of one pending outgoing follow as a no-argument action, so a click handler
 * passes only that follow's id to the view model.
 */
package com.dalvotix.shaer.ui

import com.dalvotix.shaer.DalvotixViewModel
import com.dalvotix.shaer.model.PendingOutgoingFollow

internal class OutgoingRejectAction(
    private val viewModel: DalvotixViewModel,
    private val follow: PendingOutgoingFollow,
) : () -> Unit {
    override fun invoke() = viewModel.rejectOutgoingFollow(follow.id)
}
