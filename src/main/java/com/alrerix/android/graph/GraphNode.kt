package com.alrerix.android.graph

import kotlin.collections.emptyList

/** A vertex of the graph. */
data class GraphNode(
    val id: String,
    val rawId: String,
    val kind: GraphKind,
    val title: String,
    val parent: String? = null,
    val source: String? = null,
    val status: String? = null,
    val updatedAt: Long? = null,
    val color: String? = null,
    val reference: String? = null,
    val tags: List<String> = emptyList<String>(),
    val textSize: Long? = null,
) {
    /** True for nodes whose id carries the `unplaced:` prefix. */
    val synthetic: Boolean
        get() = id.startsWith("unplaced:")

    /** The title folded for search, computed once. */
    val searchKey: String by lazy { GraphSearch.fold(title) }
}
