/*
 * Builds the filtered, size-limited slice of GraphData shown for one query. `of` first marks which
 * nodes pass the task, flow and source filters. It then gathers the visible non-tag nodes and adds
 * tag nodes according to the relation and tag filters. Next it narrows to an isolated node's
 * neighbourhood and widens around expanded nodes. When more nodes are visible than the limit
 * allows, it ranks them, keeps the top ones, and counts the rest under a kept ancestor or a
 * per-kind placeholder. Kept nodes are renumbered in their original order, so edge endpoints index
 * into the new node list.
 */
package com.alrerix.android.graph

/** The slice of the graph data shown for one query. */
class GraphView(
    val data: GraphData,
    val nodes: List<GraphNode>,
    val edges: List<GraphEdge>,
    /** Hidden-node counts per nearest kept ancestor id and per placeholder id. */
    val grouped: Map<String, Int>,
    /** Nodes dropped by the limit. */
    val hiddenNodes: List<GraphNode>,
    val total: Int,
    val totalEdges: Int,
) {
    /**
     * Placeholders are included here; if an id appears twice, the later position wins.
     */
    val index: Map<String, Int> = nodes.withIndex().associate { it.value.id to it.index }

    /**
     * Edge endpoints are positions in nodes after remapping, and a self-edge adds two to its node.
     */
    val degree: IntArray = IntArray(nodes.size).also { d ->
        for (e in edges) {
            d[e.a]++
            d[e.b]++
        }
    }

    val hidden: Int get() = hiddenNodes.size

    companion object {
        val empty = GraphView(GraphData.empty, emptyList(), emptyList(), emptyMap(), emptyList(), 0, 0)

        fun of(data: GraphData, query: GraphQuery): GraphView {
            // Later steps depend on this array: an edge or neighbour only counts when both of its
            // ends are allowed.
            val allowed = BooleanArray(data.nodes.size) { allowed(data.nodes[it], query) }
            val tagIndex = query.tag?.let { data.index[it] }

            val visible = LinkedHashSet<Int>()
            data.nodes.forEachIndexed { i, node ->
                if (allowed[i] && node.kind != GraphKind.Tag && typeOk(query, node) &&
                    (query.tag == null || query.tag in node.tags)
                ) visible.add(i)
            }
            // A focused tag replaces the other tag nodes; otherwise tags show when unfiltered or touching a visible node.
            if (query.relation != GraphRelationFilter.Content) {
                if (tagIndex != null) {
                    // A focused tag is shown only when it passes the filters, and no other tag
                    // nodes are added in this case.
                    if (allowed[tagIndex]) visible.add(tagIndex)
                } else if (query.type == GraphTypeFilter.All && query.source == "all" || query.source == TagsSource) {
                    data.nodes.forEachIndexed { i, node ->
                        if (node.kind == GraphKind.Tag) visible.add(i)
                    }
                } else {
                    // A tag joins when an edge that passes the filters reaches a node that is
                    // already visible, including tags added earlier in this loop.
                    data.nodes.forEachIndexed { i, node ->
                        if (node.kind == GraphKind.Tag && neighbours(data, allowed, query, i).any { it in visible }) visible.add(i)
                    }
                }
            }

            val focus = HashSet<Int>()

            // Isolation applies only when the id exists and is allowed. It replaces the visible
            // set with that node and its neighbours, and all of them become focused.
            val isolated = query.isolate?.let { data.index[it] }?.takeIf { allowed[it] }
            isolated?.let {
                visible.clear()
                visible.add(it)
                visible.addAll(neighbours(data, allowed, query, it))
                focus.addAll(visible)
            }

            // Ids that are unknown or not visible are skipped. Expansion runs in list order, so a
            // later id can qualify because an earlier expansion revealed it.
            query.expanded.forEach { id ->
                val n = data.index[id] ?: return@forEach
                if (n !in visible) return@forEach
                val around = neighbours(data, allowed, query, n)
                visible.addAll(around)
                focus.add(n)
                focus.addAll(around)
            }

            // Focused nodes sort first when the limit applies, so revealed visible nodes join the focus.
            query.reveal.forEach { id ->
                val n = data.index[id] ?: return@forEach
                if (n in visible) focus.add(n)
            }

            val roots = HashMap<String, Int>()
            val hiddenNodes = ArrayList<GraphNode>()
            val strays = LinkedHashMap<GraphKind, Int>()
            val kept = if (visible.size <= query.limit) visible else run {
                val order = visible.sortedWith(
                    compareByDescending<Int> { it in focus }
                        .thenByDescending { data.nodes[it].kind == GraphKind.Folder }
                        .thenByDescending { data.nodes[it].kind == GraphKind.Note || data.nodes[it].kind == GraphKind.Transcription }
                        .thenByDescending { data.degree[it] }
                        .thenBy { data.nodes[it].id },
                )
                // One slot is reserved per GraphKind for placeholders, but at least one node is
                // always kept. For example, with six kinds a limit of 100 keeps 94 nodes.
                val keep = order.take(maxOf(1, query.limit - GraphKind.entries.size)).toHashSet()
                // Indices in order are distinct, so keep.size equals the number taken and this
                // loop covers exactly the dropped nodes.
                for (i in order.drop(keep.size)) {
                    val node = data.nodes[i]
                    hiddenNodes.add(node)
                    // Hidden nodes count toward their nearest kept ancestor, the rest toward a placeholder per kind.
                    var up = node.parent
                    val seen = HashSet<String>()
                    // The walk stops at a kept ancestor, at a parent id that is missing from data,
                    // or at a repeated id, so a parent cycle cannot loop forever.
                    while (up != null && data.index[up] !in keep && seen.add(up)) up = data.node(up)?.parent
                    if (up != null && data.index[up] in keep) {
                        roots[up] = (roots[up] ?: 0) + 1
                    } else {
                        strays[node.kind] = (strays[node.kind] ?: 0) + 1
                    }
                }
                keep
            }

            // Sorting keeps the data order, and remap turns an old data index into a position in
            // the new list.
            val sorted = kept.sorted()
            val remap = HashMap<Int, Int>(sorted.size * 2)
            sorted.forEachIndexed { new, old -> remap[old] = new }

            // An edge is dropped when it fails the filters or when either end was not kept, so no
            // edge ever touches a placeholder.
            val edgesOut = data.edges.mapNotNull { e ->
                if (!edgeAllowed(allowed, query, e)) return@mapNotNull null
                val a = remap[e.a] ?: return@mapNotNull null
                val b = remap[e.b] ?: return@mapNotNull null
                GraphEdge(a, b, e.kind, e.via)
            }

            // Placeholders go after the kept nodes, and their hidden counts share the grouped map
            // under the prefixed id.
            val placeholders = strays.map { (kind, count) ->
                val id = UNPLACED + kind.name
                roots[id] = count
                GraphNode(id, kind.name, kind, "")
            }

            return GraphView(
                data,
                nodes = sorted.map { data.nodes[it] } + placeholders,
                edges = edgesOut,
                grouped = roots,
                hiddenNodes = hiddenNodes,
                total = allowed.count { it },
                totalEdges = data.edges.count { allowed[it.a] && allowed[it.b] && drawn(it, query.config) },
            )
        }

        const val LIMIT = 8000

        /** Prefix for an overflow placeholder's id. */
        const val UNPLACED = "unplaced:"

        /**
         * The task and flow exclusions are checked before source membership.
         */
        fun allowed(n: GraphNode, query: GraphQuery): Boolean {
            if (!query.tasks && (n.kind == GraphKind.Task || n.reference == "task-project")) return false
            if (!query.flows && (n.kind == GraphKind.Card || n.reference == "flow")) return false
            return GraphSources.contains(query.source, n)
        }

        /**
         * Membership edges and reference links are always drawn; the other kinds follow the config
         * toggles.
         */
        fun drawn(e: GraphEdge, c: GraphConfig): Boolean = when (e.kind) {
            GraphEdgeKind.Tag -> c.linkSharedTags
            GraphEdgeKind.Membership -> true
            GraphEdgeKind.Link -> when (e.via) {
                GraphLinkVia.Wikilink -> c.detectWikilinks
                GraphLinkVia.Reference -> true
                GraphLinkVia.Entity -> c.entityRelations
            }
        }

        private const val TagsSource = "tags"

        private fun typeOk(query: GraphQuery, n: GraphNode): Boolean = when (query.type) {
            GraphTypeFilter.All -> true
            GraphTypeFilter.Notes -> n.kind == GraphKind.Note
            GraphTypeFilter.Tasks -> n.kind == GraphKind.Task
            GraphTypeFilter.Cards -> n.kind == GraphKind.Card
            GraphTypeFilter.Transcriptions -> n.kind == GraphKind.Transcription
            GraphTypeFilter.Folders -> n.kind == GraphKind.Folder
        }

        /** Neighbours of [i] over edges that pass the current filters. */
        private fun neighbours(data: GraphData, allowed: BooleanArray, query: GraphQuery, i: Int): List<Int> =
            data.adjacency[i].map { data.edges[it] }
                .filter { edgeAllowed(allowed, query, it) }
                .map { data.other(it, i) }

        /**
         * Both ends must be allowed and the edge must be drawn. After that, Links drops membership
         * edges and Content keeps only membership edges.
         */
        private fun edgeAllowed(allowed: BooleanArray, query: GraphQuery, edge: GraphEdge): Boolean {
            if (!allowed[edge.a] || !allowed[edge.b]) return false
            if (!drawn(edge, query.config)) return false
            return when (query.relation) {
                GraphRelationFilter.All -> true
                GraphRelationFilter.Links -> edge.kind != GraphEdgeKind.Membership
                GraphRelationFilter.Content -> edge.kind == GraphEdgeKind.Membership
            }
        }
    }
}
