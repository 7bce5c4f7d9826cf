/*
 * Bundles a saved view with its loaded positions, pinned ids and stored positions.
 */
package com.alrerix.android.graph

internal class LoadedGraphView(
    val view: SavedGraphView,
    val positions: GraphPositions,
    val pinned: Set<String>,
    val stored: List<GraphViewPosition> = emptyList(),
)
