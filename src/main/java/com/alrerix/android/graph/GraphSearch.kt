/*
 * Matches a folded query as a substring of each node's search key, keeping only nodes the filter
 * allows. It returns every matching id together with a short ranked list. find and count are thin
 * wrappers over search.
 */
package com.alrerix.android.graph

import java.text.Normalizer
import java.util.Locale

/**
 * The graph search — folding, substring matching across a ranked list, a set
 * of matching ids, and the count, separately.
 *
 * Every matched node passes the active filter.
 */
object GraphSearch {

    /** The query's answer. [count] is the size of [ids], so it covers every match, not only [top]. */
    class Result(val ids: Set<String>, val top: List<GraphNode>) {
        val count: Int get() = ids.size

        companion object { val empty = Result(emptySet(), emptyList()) }
    }

    /** Lowercase, diacritics folded out. NFD splits a letter from its combining
     *  marks; stripping `\p{M}` leaves the letter, so "café" finds "cafe". */
    fun fold(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(marks, "")
            .lowercase(Locale.ROOT)
            .trim()

    /**
     * A leading # is stripped once before folding, so "#Café" and "cafe" search the same. A query
     * that folds to nothing returns the shared empty result.
     */
    fun search(data: GraphData, query: String, limit: Int = 5, filter: GraphQuery = GraphQuery()): Result {
        val q = fold(query.removePrefix("#"))
        if (q.isEmpty()) return Result.empty
        // Only nodes the active filter allows can match.
        val hits = data.nodes.withIndex()
            .filter { (_, node) -> GraphView.allowed(node, filter) && q in node.searchKey }
        // ids is built from every hit before ranking, so limit never shrinks it. Each hit keeps
        // its index to look up degree, a parallel array. In the sort, false orders before true, so
        // prefix matches lead, and negating degree puts higher degree first. For example, with
        // query "caf", "cafe menu" at degree 2 outranks "my cafe" at degree 9.
        val ids = hits.mapTo(HashSet()) { it.value.id }
        // Prefix matches first, then higher degree, then search key.
        val top = hits.sortedWith(
            compareBy(
                { !it.value.searchKey.startsWith(q) },
                { -data.degree[it.index] },
                { it.value.searchKey },
            ),
        ).take(limit).map { it.value }
        return Result(ids, top)
    }

    /**
     * find passes no filter, so search applies the default GraphQuery.
     */
    fun find(data: GraphData, query: String, limit: Int = 50): List<GraphNode> =
        search(data, query, limit).top

    /**
     * A limit of 0 only empties top, so count still covers every match.
     */
    fun count(data: GraphData, query: String): Int = search(data, query, 0).count

    private val marks = Regex("\\p{M}+")
}
