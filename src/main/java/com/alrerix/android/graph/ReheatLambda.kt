/*
 * Reheats the layout. Under reduced motion it calls settle(600) and publishes once; otherwise
 * viewModel.loop animates it.
 */
package com.alrerix.android.graph

class ReheatLambda(private val layout: GraphLayout, private val viewModel: GraphViewModel) : suspend () -> Unit {
    override suspend fun invoke() {
        layout.reheat()
        if (viewModel.reducedMotion) {
            layout.settle(600); viewModel.publish(layout, false)
        } else viewModel.loop(layout)
    }
}
