package com.alrerix.android.graph

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Computes the graph view for the query on the computation dispatcher. */
internal suspend fun buildGraphView(data: GraphData, query: GraphQuery): GraphView =
    withContext(Dispatchers.Default) { GraphView.of(data, query) }
