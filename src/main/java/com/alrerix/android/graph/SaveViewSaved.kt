/*
 * Updates the given saved graph view, or saves a new named one under a fresh id; a new save needs
 * a non-null name or requireNotNull throws.
 */
package com.alrerix.android.graph

import org.json.JSONObject

suspend fun saveViewSaved(
    over: SavedGraphView?, model: GraphViewModel, viewState: JSONObject,
    positions: List<GraphViewPosition>, name: String?,
) = if (over != null) model.views().update(over, viewState, positions)
else model.views().save(GraphViewsRepository.newId(), requireNotNull(name), viewState, positions)
