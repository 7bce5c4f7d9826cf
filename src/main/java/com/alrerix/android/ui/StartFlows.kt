/*
 * Starts the flows view model when its screen is entered.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowsViewModel

internal fun startFlows(flows: FlowsViewModel) {
    flows.start()
}
