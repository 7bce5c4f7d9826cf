/*
 * Collects the stream for one open note and keeps the editor in step with it, closing the note
 * when it disappears. The two Ref flags are owned by the caller and persist across emissions: seen
 * ensures a null before the first load is not taken for a deletion, and delivered makes onOpened
 * fire once.
 */
package com.alrerix.android.ui

import com.alrerix.android.R
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.net.Note
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

private class NoteReceiptCollector(
    private val seen: Ref.BooleanRef,
    private val generation: Long,
    private val model: AppViewModel,
    private val id: String,
    private val delivered: Ref.BooleanRef,
    private val onOpened: () -> Unit
) : FlowCollector<Note?> {
    override suspend fun emit(note: Note?) {
        if (note == null && seen.element &&
            generation == model.noteGeneration && model.openNoteId == id
        ) {
            // When the id was registered as released, its removal is expected and no notice is
            // shown.
            if (!CaptureUiRepository.releasedNotes.remove(id)) {
                model.libraryMessage = LibraryNotice(
                    model.ctx.getString(R.string.notes_open_deleted_for_good)
                )
            }
            model.closeNote()
            return
        }
        if (note != null) seen.element = true
        if (generation != model.noteGeneration || model.openNoteId != id) return
        // Drops out-of-order emissions; with the editor at sequence 5, a note at 4 is ignored, and
        // with no editor note any sequence counts.
        if (note != null && note.sequence < (model.editorNote?.sequence ?: 0L)) return
        model.editorNote = note
        if (note != null && note.bodyAvailable && !delivered.element) {
            delivered.element = true
            onOpened()
        }
    }
}
