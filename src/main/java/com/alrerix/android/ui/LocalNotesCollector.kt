/*
 * Replaces the view model's notes with each emitted list, unless a newer note generation has
 * started since this collector was made.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note
import kotlinx.coroutines.flow.FlowCollector

internal class LocalNotesCollector(
    private val generation: Long,
    private val model: AppViewModel,
) : FlowCollector<List<Note>> {
    override suspend fun emit(value: List<Note>) {
        if (generation != model.noteGeneration) return
        // Clearing first makes the list a full snapshot rather than a merge.
        model.notes.clear()
        model.notes.addAll(value)
        model.localNotesLoaded = true
    }
}
