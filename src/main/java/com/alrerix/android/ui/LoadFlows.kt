/*
 * Runs the trash load first and discards its result, returning only the view built afterwards.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.flows.FlowsTrash

/** Loads the flows trash, then builds the trash view. */
private suspend fun loadFlows(context: Context): FlowTrash {
    FlowsTrash.load(context)
    return flowsView(context)
}
