/*
 * Removes the stored view by id; the view model state is left unchanged.
 */
package com.alrerix.android.graph

/** Deletes a saved view. */
internal suspend fun GraphViewModel.removeView(savedView: SavedGraphView) {
    views().remove(savedView.id)
}
