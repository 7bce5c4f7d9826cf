/*
 * Pairs a graph input with optional issue layers, a total and a failure.
 */
package com.alrerix.android.graph

data class GraphLoad(
    val input: GraphInput,
    val issues: List<GraphLayer> = emptyList<GraphLayer>(),
    val total: Int? = null,
    val failure: GraphFailure? = null,
)
