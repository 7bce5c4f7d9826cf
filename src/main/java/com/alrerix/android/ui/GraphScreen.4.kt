/*
 * Builds the graph screen header from GraphState. The subtitle takes the first case that applies:
 * a focused node, then a view with hidden nodes, then the full counts. The header buttons change
 * fields on the state directly and call an action only to load saved views.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.flows.tr

// Header of the graph screen: a subtitle that summarises the focus or the visible nodes,
// plus the search, saved-views and settings actions.
@Composable
private fun GraphHeader(
    state: GraphState,
    actions: GraphActions,
    tablet: Boolean,
) {
    val view = state.view
    // Synthetic nodes are left out, so only real nodes count toward the shown total.
    val activeShown =
        view.nodes.count { node -> !node.synthetic }
    val selectedNode = state.data.node(state.selected)
    val subtitle =
        when {
            selectedNode != null -> {
                // The neighborhood includes the focused node itself.
                val neighbors = state.neighborhood(selectedNode.id).size - 1
                tr(
                    "Enfoque · {0} · {1}",
                    "Focus · {0} · {1}",
                    selectedNode.title,
                    if (neighbors == 1) {
                        tr("{0} vecino", "{0} neighbor", graphCount(neighbors))
                    } else {
                        tr("{0} vecinos", "{0} neighbors", graphCount(neighbors))
                    },
                )
            }
            // A focused node takes priority, so this text shows only when nothing is selected.
            // With 40 hidden and 60 real nodes shown, it reads "60 of 100 nodes".
            view.hidden > 0 ->
                tr(
                    "{1} de {0} nodos · busca el resto",
                    "{1} of {0} nodes · search for the rest",
                    graphCount(view.hidden + activeShown),
                    graphCount(activeShown),
                )
            else ->
                tr(
                    "{1} nodos · {0} relaciones",
                    "{1} nodes · {0} relations",
                    graphCount(view.totalEdges),
                    graphCount(view.total),
                )
        }
    ModuleHeader(
        title = t(L.Graph),
        subtitle = subtitle,
        module = L.Graph,
        trailing = {
            // The search action only sits in the header on tablets.
            if (tablet) {
                TouchIcon("search", tr("Buscar en el grafo", "Search the graph")) {
                    state.searching = true
                }
            }
            TouchIcon("bookmarks", tr("Vistas guardadas", "Saved views")) {
                state.sheet = GraphSheet.Views
                // Fetch the saved views only if they haven't been loaded yet.
                if (!state.views.loaded) actions.refreshViews()
            }
            TouchIcon("tune", tr("Configurar el grafo", "Graph settings")) {
                state.sheet = GraphSheet.Config
            }
        },
        extraRows = if (selectedNode == null && view.hidden > 0) 2 else 1,
    )
}
