/*
 * Accepts emitted models only while the view model's generation still equals the one captured at
 * construction, then stores and publishes them.
 */
package com.alrerix.android.flows

import kotlinx.coroutines.flow.FlowCollector

internal class FlowsModelCollector(
    private val current: Long,
    private val viewModel: FlowsViewModel,
) : FlowCollector<FlowsModel> {
    override suspend fun emit(value: FlowsModel) {
        if (current != viewModel.generation) return
        viewModel.latest = value
        viewModel.publish()
    }
}
