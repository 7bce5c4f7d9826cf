/*
 * A callback that takes a name and passes it to the flows state's markCreated.
 */
package com.alrerix.android.ui

internal class FlowCardMarkCreated(private val state: FlowsState) : (String) -> Unit {

    override fun invoke(name: String) = state.markCreated(name)

}
