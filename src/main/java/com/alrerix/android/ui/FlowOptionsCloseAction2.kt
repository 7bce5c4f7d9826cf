/*
 * Another no-argument callback that calls closeFlowOptions on the shared flows state.
 */
package com.alrerix.android.ui

internal class FlowOptionsCloseAction2(private val state: FlowsState) : () -> Unit {

    override fun invoke() = closeFlowOptions(state)

}
