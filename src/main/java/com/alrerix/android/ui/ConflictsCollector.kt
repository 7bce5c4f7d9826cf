/*
 * Copies each emitted list of note conflicts into the view model, ignoring emissions once the note
 * generation has moved past the collector's.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.NoteConflict
import kotlinx.coroutines.flow.FlowCollector

internal class ConflictsCollector(
    private val generation: Long,
    private val viewModel: AppViewModel,
) : FlowCollector<List<NoteConflict>> {
    override suspend fun emit(value: List<NoteConflict>) {
        if (generation != viewModel.noteGeneration) return
        // An empty emission clears all conflicts.
        viewModel.noteConflicts.clear(); viewModel.noteConflicts.addAll(value)
    }
}
