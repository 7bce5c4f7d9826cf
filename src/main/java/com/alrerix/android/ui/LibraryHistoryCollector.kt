/*
 * Copies undo and redo availability into the view model flags, ignoring values once the note
 * generation has moved past this collector's.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LibraryHistoryAvailability
import kotlinx.coroutines.flow.FlowCollector

internal class LibraryHistoryCollector(
    private val generation: Long,
    private val model: AppViewModel,
) : FlowCollector<LibraryHistoryAvailability> {
    override suspend fun emit(value: LibraryHistoryAvailability) {
        // A mismatch means a newer observer now owns these flags.
        if (generation != model.noteGeneration) return
        model.libraryCanUndo = value.canUndo
        model.libraryCanRedo = value.canRedo
    }
}
