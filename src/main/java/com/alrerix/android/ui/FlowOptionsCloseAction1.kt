/*
 * A no-argument callback that closes the flow options on the given state.
 */
package com.alrerix.android.ui

internal class FlowOptionsCloseAction1(private val state: FlowsState) : () -> Unit {

    override fun invoke() = closeFlowOptions(state)

}
