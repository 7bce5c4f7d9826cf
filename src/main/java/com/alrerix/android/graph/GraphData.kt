/*
 * Wraps resolved nodes and index-pair edges, precomputing once an id-to-position map, each node's
 * incident edge positions and degrees. Queries resolve an id through index, walk that node's
 * adjacency list and use other to reach each far end; an unknown id yields an empty result.
 */
package com.alrerix.android.graph

/// Resolved nodes/edges + the indexes the glass view queries: an id
/// index, a per-node adjacency list, and degrees — built once per
/// instance.
class GraphData(val nodes: List<GraphNode>, val edges: List<GraphEdge>) {
    /**
     * A repeated id keeps its last position.
     */
    val index: Map<String, Int> = nodes.withIndex().associate { it.value.id to it.index }
    val adjacency: List<List<Int>> = run {
        val adj = List(nodes.size) { mutableListOf<Int>() }
        // Each edge is listed under both ends, so a self-loop appears twice in its node's list.
        edges.forEachIndexed { edgeIdx, edge ->
            adj[edge.a].add(edgeIdx)
            adj[edge.b].add(edgeIdx)
        }
        adj
    }
    /**
     * Parallel edges each add to the degree.
     */
    val degree: IntArray = IntArray(nodes.size) { adjacency[it].size }

    fun node(id: String?): GraphNode? = id?.let { index[it] }?.let { nodes[it] }

    val relationCount: Int get() = edges.size

    /** The far end of an edge, seen from the node at index [from]. */
    fun other(edge: GraphEdge, from: Int): Int = if (edge.a == from) edge.b else edge.a

    fun relations(id: String): List<GraphRelation> {
        val i = index[id] ?: return emptyList()
        // The flag records whether the queried node is the edge's a end.
        val raw = adjacency[i].map { edges[it] }.map {
            GraphRelation(nodes[other(it, i)], it.kind, it.a == i)
        }
        // One row per (node, kind): parallel edges mirror a single
        // relation line, never a repeated one.
        return raw.distinctBy { it.node.id to it.kind }
            // Deterministic order: kind, then title.
            .sortedWith(compareBy({ it.kind.ordinal }, { it.node.title.lowercase() }))
    }

    /** Members of a tag by type — notes (incl. transcriptions), tasks
     *  and cards. */
    fun tagMembers(id: String): GraphTagMembers {
        val i = index[id] ?: return GraphTagMembers(0, 0, 0)
        var notes = 0
        var tasks = 0
        var cards = 0
        for (edgeIdx in adjacency[i]) {
            val edge = edges[edgeIdx]
            // Only Tag edges count, and far ends of other kinds add nothing.
            if (edge.kind != GraphEdgeKind.Tag) continue
            when (nodes[other(edge, i)].kind) {
                GraphKind.Note, GraphKind.Transcription -> notes++
                GraphKind.Task -> tasks++
                GraphKind.Card -> cards++
                else -> Unit
            }
        }
        return GraphTagMembers(notes, tasks, cards)
    }

    @Suppress("unused")
    fun members(id: String): Map<GraphKind, Int> {
        val i = index[id] ?: return emptyMap()
        // Only Membership edges starting at this node count, keyed by the kind of their b end.
        return adjacency[i]
            .map { edges[it] }
            .filter { it.kind == GraphEdgeKind.Membership && it.a == i }
            .groupingBy { nodes[it.b].kind }
            .eachCount()
    }

    /** Structural ancestor chain of a node, root first. */
    @Suppress("unused")
    fun place(id: String): List<GraphNode> {
        val chain = mutableListOf<GraphNode>()
        val seen = mutableSetOf<String>()
        var current = node(id)?.parent
        // seen ends the walk on a parent cycle, and an unresolved parent id stops it early.
        while (current != null && seen.add(current)) {
            val n = node(current) ?: break
            chain.add(0, n)
            current = n.parent
        }
        return chain
    }

    companion object {
        /**
         * Every lookup on it returns an empty result.
         */
        val empty = GraphData(emptyList(), emptyList())
    }
}
