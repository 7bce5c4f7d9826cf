/*
 * Immutable bundle of graph filter settings: as a data class, copy() derives variants and equals()
 * compares whole queries.
 */
package com.alrerix.android.graph

data class GraphQuery(
    val type: GraphTypeFilter = GraphTypeFilter.All,
    val relation: GraphRelationFilter = GraphRelationFilter.All,
    val tag: String? = null,
    val isolate: String? = null,
    val expanded: Set<String> = emptySet(),
    val reveal: Set<String> = emptySet(),
    val limit: Int = 8_000,
    val tasks: Boolean = true,
    val flows: Boolean = true,
    val source: String = "all",
    val config: GraphConfig = GraphConfig(),
)
