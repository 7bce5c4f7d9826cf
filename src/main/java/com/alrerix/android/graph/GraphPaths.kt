/*
 * Finds a few short simple paths between two node ids, and picks a default far endpoint for a
 * node. Both use a hop-distance map from a depth-capped breadth-first search. between builds the
 * map from the target so its depth-first walk can drop neighbours that can no longer reach the
 * target in time.
 */
package com.alrerix.android.graph

/**
 * Shortest-first paths between two nodes, bounded by a path cap and a step
 * budget.
 */
object GraphPaths {

    fun between(
        data: GraphData,
        from: String,
        to: String,
        max: Int = 3,
        budget: Int = 20_000,
    ): List<List<GraphNode>> {
        val start = data.index[from] ?: return emptyList()
        val end = data.index[to] ?: return emptyList()
        if (start == end) return emptyList()
        // Distances toward `end`, so we can prune unproductive beams quickly.
        val dist = distances(data, end, 6)
        // A start more than 6 hops from the target is absent from the map, so no path is searched.
        if (start !in dist) return emptyList()
        // Paths may use at most one edge more than the shortest. Example: a start 2 hops away
        // gives maxDepth 3, allowing paths of 2 or 3 edges.
        val maxDepth = dist.getValue(start) + 1
        val results = ArrayList<List<Int>>()
        var checks = 0

        fun dfs(path: ArrayList<Int>) {
            // Stops once max paths are found or once the shared check counter passes budget, which
            // bounds total work on dense graphs.
            if (results.size >= max || checks++ > budget) return
            val tip = path.last()
            if (tip == end) { results.add(ArrayList(path)); return }
            val remaining = maxDepth - (path.size - 1)
            // Keeps unvisited neighbours that can still reach the target within the remaining
            // edges. It tries the nearest ones first and, among equals, the higher-degree ones.
            val next = data.adjacency[tip]
                .map { data.other(data.edges[it], tip) }
                .distinct()
                .filter { it !in path && (dist[it] ?: Int.MAX_VALUE) <= remaining - 1 }
                .sortedWith(compareBy({ dist[it] }, { -data.degree[it] }))
            for (n in next) { if (results.size >= max) break; path.add(n); dfs(path); path.removeAt(path.lastIndex) }
        }

        dfs(arrayListOf(start))
        // Shorter paths come first; the sort is stable, so paths of equal length keep their
        // discovery order.
        return results.sortedBy { it.size }.map { p -> p.map { data.nodes[it] } }
    }

    /**
     * Picks a 2..4-hop node (else a direct neighbour), preferring non-tag nodes
     * with the highest degree, then the nearest, then by id.
     */
    fun defaultTarget(data: GraphData, from: String): GraphNode? {
        val start = data.index[from] ?: return null
        val dist = distances(data, start, 4)
        // Falls back to direct neighbours only when nothing lies 2 to 4 hops away. An isolated
        // start leaves both sets empty and yields null.
        val ring = dist.filterValues { it in 2..4 }.keys.ifEmpty { dist.filterValues { it == 1 }.keys }
        val candidate = ring
            .filter { data.nodes[it].kind != GraphKind.Tag }
            .ifEmpty { ring }
            .sortedWith(compareByDescending<Int> { data.degree[it] }.thenBy { dist[it] }.thenBy { data.nodes[it].id })
            .firstOrNull()
        return candidate?.let { data.nodes[it] }
    }

    private fun distances(data: GraphData, origin: Int, depth: Int): Map<Int, Int> {
        val dist = HashMap<Int, Int>()
        dist[origin] = 0
        val queue = ArrayDeque<Int>(); queue.add(origin)
        while (queue.isNotEmpty()) {
            val n = queue.removeFirst(); val d = dist.getValue(n)
            // Nodes at the depth limit are recorded but not expanded, so the map holds exactly the
            // nodes within depth hops, with origin at 0.
            if (d >= depth) continue
            for (ei in data.adjacency[n]) {
                val m = data.other(data.edges[ei], n)
                if (m !in dist) { dist[m] = d + 1; queue.add(m) }
            }
        }
        return dist
    }
}
