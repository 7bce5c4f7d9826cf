/*
 * Mirrors each emitted folder list into the view model, but only while the collector's generation
 * is still current.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder
import kotlinx.coroutines.flow.FlowCollector

internal class FoldersCollector(
    private val generation: Long,
    private val viewModel: AppViewModel,
) : FlowCollector<List<Folder>> {
    override suspend fun emit(value: List<Folder>) {
        if (generation != viewModel.noteGeneration) return
        // Clearing then refilling makes the list match the latest emission exactly, so an empty
        // emission empties it.
        viewModel.folders.clear(); viewModel.folders.addAll(value)
    }
}
