/*
 * A no-argument callback that completes the given follow-up step through FlowFollowUpComplete with its
 * actions.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord

internal class FlowFollowUpCompleteAction(private val step: FlowRecord, private val actions: FlowActions) : () -> Unit {

    override fun invoke() = FlowFollowUpComplete(step, actions)

}
