package com.alrerix.android.graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Builds the graph data from its input off the main thread. */
internal suspend fun GraphViewModel.buildGraphData(input: GraphInput): GraphData =
    withContext(Dispatchers.Default) { GraphBuilder.build(input) }
