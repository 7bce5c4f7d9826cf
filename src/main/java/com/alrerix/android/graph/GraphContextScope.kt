/*
 * Builds and holds a bounded subgraph around one or more chosen nodes. resolve expands tag roots
 * to their tagged non-tag nodes and Folder roots to everything reachable down membership edges. It
 * then grows the set along link edges for depth rounds and adds the tags and direct containers of
 * everything gathered so far. Finally it rejects sets above MAX_NODES and re-indexes nodes and
 * edges, so that edge endpoints index into nodes.
 */
package com.alrerix.android.graph

/**
 * A resolved context scope: the selected root node, its kind, the
 * nodes in scope, the relations between them (re-indexed into
 * [nodes]) and a human title.
 */
class GraphContextScope(
    val root: GraphNode,
    val rootKind: String,
    val nodes: List<GraphNode>,
    val relations: List<GraphEdge>,
    val title: String = root.title,
) {
    fun count(kind: GraphKind): Int = nodes.count { it.kind == kind }

    val notes: List<GraphNode>
        get() = nodes.filter { it.kind == GraphKind.Note || it.kind == GraphKind.Transcription }

    companion object {
        const val MAX_NODES = 2000
        const val MAX_DEPTH = 2

        /** Single-root resolve with the default depth and tag expansion. */
        fun resolve(data: GraphData, rootId: String): GraphContextScope =
            resolve(data, listOf(rootId))

        /**
         * Multi-root resolve: expands tag and aggregator roots, follows
         * link edges up to [depth] hops, then pulls in attached tags and
         * containing aggregators.
         */
        fun resolve(
            data: GraphData,
            rootIds: List<String>,
            depth: Int = 1,
            expandTags: Boolean = true,
            title: String? = null,
        ): GraphContextScope {
            // Folder nodes take the aggregator role; every kind other than Tag and Folder is an
            // entity.
            fun kindOf(node: GraphNode): String = when (node.kind) {
                GraphKind.Tag -> "tag"
                GraphKind.Folder -> "aggregator"
                else -> "entity"
            }

            require(depth in 0..MAX_DEPTH) { "context_depth" }
            // Duplicates are dropped first, and any id absent from data.index aborts the whole
            // resolve rather than being skipped.
            val validRoots = rootIds.distinct().map {
                data.index[it] ?: throw IllegalArgumentException("context_root_missing")
            }
            require(validRoots.isNotEmpty()) { "context_root_missing" }
            val root = data.nodes[validRoots.first()]
            // More than one distinct root gives "selection", while the first root still supplies
            // root and the default title.
            val rootKind = if (validRoots.size > 1) "selection" else kindOf(root)
            val memberSet = mutableSetOf<Int>()
            validRoots.forEach { memberSet.add(it) }
            for (rootIdx in validRoots) {
                val kind = kindOf(data.nodes[rootIdx])
                when (kind) {
                    "tag" -> if (expandTags) {
                        // Only Tag edges count, and neighbours that are tags themselves are
                        // skipped, so a tag root pulls in what it labels but not related tags.
                        data.adjacency[rootIdx].map { data.edges[it] }
                            .filter { it.kind == GraphEdgeKind.Tag }
                            .map { data.other(it, rootIdx) }
                            .filter { data.nodes[it].kind != GraphKind.Tag }
                            .forEach { memberSet.add(it) }
                    }
                    "aggregator" -> {
                        // Walk membership edges downward from the aggregator.
                        val visited = HashSet<Int>()
                        val queue = ArrayDeque<Int>(listOf(rootIdx))
                        while (queue.isNotEmpty()) {
                            val idx = queue.removeFirst()
                            if (!visited.add(idx)) continue
                            data.adjacency[idx].map { data.edges[it] }
                                .filter { it.kind == GraphEdgeKind.Membership && it.a == idx }
                                .forEach {
                                    memberSet.add(it.b)
                                    queue.add(it.b)
                                }
                        }
                    }
                }
            }
            val linkEdges = data.edges.filter { it.kind == GraphEdgeKind.Link }
            // Each round expands only from nodes added in the previous one; with depth 2 and links
            // R–A, A–B, B–C, round one adds A, round two adds B, and C stays out.
            var frontier: Set<Int> = memberSet.toSet()
            repeat(depth) {
                val next = HashSet<Int>()
                for (edge in linkEdges) {
                    if (frontier.contains(edge.a) && memberSet.add(edge.b)) next.add(edge.b)
                    if (frontier.contains(edge.b) && memberSet.add(edge.a)) next.add(edge.a)
                }
                frontier = next
            }
            // Snapshot taken before the tag and membership passes, so tags and containers added
            // there pull in nothing further.
            val pre = memberSet.toSet()
            data.edges
                .filter { it.kind == GraphEdgeKind.Tag }
                .forEach { edge ->
                    if (pre.contains(edge.a) && data.nodes[edge.b].kind == GraphKind.Tag) {
                        memberSet.add(edge.b)
                    }
                    if (pre.contains(edge.b) && data.nodes[edge.a].kind == GraphKind.Tag) {
                        memberSet.add(edge.a)
                    }
                }
            // Adds only the direct container of each node in pre, not that container's other
            // members or its own parents.
            data.edges
                .filter { it.kind == GraphEdgeKind.Membership && pre.contains(it.b) }
                .forEach { memberSet.add(it.a) }
            // Checked after all expansion, so the exception carries the full would-be size and its
            // count of notes and transcriptions.
            if (memberSet.size > MAX_NODES) {
                val notes = memberSet.count { data.nodes[it].kind == GraphKind.Note || data.nodes[it].kind == GraphKind.Transcription }
                throw GraphContextTooLarge(memberSet.size, notes)
            }
            val resolvedIds = memberSet.toList()
            // Position in resolvedIds becomes the new index; members [7, 3] map 7→0 and 3→1.
            val reIndex = resolvedIds.withIndex().associate { (i, old) -> old to i }
            // An edge survives only when both ends are in scope; kind and via carry over
            // unchanged.
            val scopedEdges = data.edges.mapNotNull { edge ->
                val a = reIndex[edge.a]
                val b = reIndex[edge.b]
                if (a != null && b != null) GraphEdge(a, b, edge.kind, edge.via) else null
            }
            val resolvedTitle = title ?: root.title
            return GraphContextScope(
                root,
                rootKind,
                resolvedIds.map { data.nodes[it] },
                scopedEdges,
                resolvedTitle,
            )
        }
    }
}
