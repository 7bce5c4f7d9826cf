/*
 * A third callback that calls closeFlowOptions on the shared flows state.
 */
package com.alrerix.android.ui

internal class FlowOptionsCloseAction3(private val state: FlowsState) : () -> Unit {

    override fun invoke() = closeFlowOptions(state)

}
