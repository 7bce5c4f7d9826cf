/*
 * Starts loading the graph only when it holds no data yet.
 */
package com.alrerix.android.ui

import com.alrerix.android.graph.GraphData
import com.alrerix.android.graph.GraphViewModel

internal fun startGraphIfEmpty(graph: GraphViewModel) {
    // Graph data that is already loaded is kept, so the load is not repeated.
    if (graph.state.data == GraphData.empty) graph.start()
}
