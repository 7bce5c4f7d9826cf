/*
 * Holds export settings and progress for graph context, and maps the chosen source to root ids.
 * roots selects the list for source and keeps only ids whose node exists and is not synthetic.
 * skipped counts the ids that were dropped. resolve passes those roots, depth, a flag that is
 * false only for Visible, and a label to GraphContextScope.resolve.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphContextFormat
import com.alrerix.android.graph.GraphContextScope
import com.alrerix.android.graph.GraphData

data class GraphContextState(
    // Root id used when the source is Node.
    val root: String?,
    val format: GraphContextFormat = GraphContextFormat.FILES,
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 0,
    val saved: SavedExport? = null,
    val folder: String? = null,
    val files: Int = 0,
    val error: String? = null,
    // Root ids used when the source is Picks.
    val picks: List<String> = emptyList(),
    // Root ids used when the source is Visible.
    val visible: List<String> = emptyList(),
    // Which list of roots is requested.
    val source: GraphContextSource = GraphContextSource.Node,
    val depth: Int = 1,
) {
    /** Requested roots that are real notes: synthetic graph nodes are left out. */
    fun roots(data: GraphData): List<String> {
        val requested = when (source) {
            // A null root yields an empty list, and so no roots.
            GraphContextSource.Node -> listOfNotNull(root)
            GraphContextSource.Picks -> picks
            GraphContextSource.Visible -> visible
        }
        // Ids with no node in data are dropped as well, not only synthetic ones.
        return requested.filter {
            val node = data.node(it)
            node != null && !node.synthetic
        }
    }

    /** Number of requested roots left out by [roots]. */
    fun skipped(data: GraphData): Int {
        val requested = when (source) {
            GraphContextSource.Node -> listOfNotNull(root)
            GraphContextSource.Picks -> picks
            GraphContextSource.Visible -> visible
        }
        // For example, three picks with one synthetic and one unknown give one root and a skipped
        // count of 2.
        return requested.size - roots(data).size
    }

    fun resolve(data: GraphData): GraphContextScope {
        return GraphContextScope.resolve(
            data,
            roots(data),
            depth,
            source != GraphContextSource.Visible,
            when (source) {
                // A single node gets no label.
                GraphContextSource.Node -> null
                GraphContextSource.Picks -> tr("Selección del Grafo", "Graph selection")
                GraphContextSource.Visible -> tr("Grafo visible", "Visible graph")
            },
        )
    }
}
