package com.alrerix.android.graph

/// One folded edge — index pair into the nodes array.
data class GraphEdge(
    val a: Int,
    val b: Int,
    val kind: GraphEdgeKind,
    val via: GraphLinkVia = GraphLinkVia.Entity,
)
