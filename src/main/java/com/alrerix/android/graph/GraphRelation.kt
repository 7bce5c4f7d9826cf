/*
 * Pairs a neighbouring node with its edge kind and whether the edge is outgoing.
 */
package com.alrerix.android.graph

data class GraphRelation(
    val node: GraphNode,
    val kind: GraphEdgeKind,
    val outgoing: Boolean,
)
