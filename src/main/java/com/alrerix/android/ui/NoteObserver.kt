/*
 * Keeps the editor's note state in step with the locally stored row for one note id. Each emitted
 * row is compared with the note on screen and skipped when no tracked field changed. Otherwise a
 * new Note is built, reusing the cached body when the body reference is unchanged, and preview
 * permission is worked out from pending editor steps. All shared states are written together on
 * the main thread, which also decides whether an untouched draft title should follow a renamed
 * row.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

import com.alrerix.android.editor.EditorController
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import com.alrerix.android.net.Note

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Mirrors the locally stored row of note [id] into the editor's state. */
internal class NoteObserver(
    private val store: LocalNotesStore,
    private val id: String,
    private val vm: AppViewModel,
    private val localNoteState: MutableState<Note?>,
    private val cachedBodyRefState: MutableState<String?>,
    private val cachedBodyState: MutableState<String?>,
    private val state: EditorUiState,
    private val controller: EditorController,
    private val previewSafeState: MutableState<Boolean>,
) {
    /** Collects the note's row until cancelled. */
    suspend fun run() {
        store.dao.observeNote(id).collect { row: NoteRow? ->
            if (row == null) return@collect
            val current = localNoteState.value
            // The row is skipped only when every compared field matches. updatedAt is compared as
            // text because Note stores it as a string. Differences only in fields left out here,
            // such as source or sequence, do not cause a rebuild.
            if (
                current != null &&
                row.bodyRef == cachedBodyRefState.value &&
                row.title == current.title &&
                row.status == current.syncStatus &&
                row.metadata == current.metadata &&
                row.updatedAt.toString() == current.updatedAt &&
                row.folderId == current.folderId &&
                row.pinned == current.pinned &&
                row.icon == current.icon &&
                row.archived == current.archived
            ) {
                return@collect
            }
            // The row has no sync error, so the last known error is carried over from the view
            // model's copy.
            val previous = vm.noteById(id)
            val next = Note(
                id = row.id,
                title = row.title,
                content = if (
                    row.bodyRef == cachedBodyRefState.value
                ) {
                    cachedBodyState.value.orEmpty()
                } else {
                    // A null body reference gives empty content, and bodyAvailable below is false.
                    row.bodyRef?.let { store.body(it) }.orEmpty()
                },
                updatedAt = row.updatedAt.toString(),
                icon = row.icon,
                folderId = row.folderId,
                source = row.source,
                bodyAvailable = row.bodyRef != null,
                syncStatus = row.status,
                pinned = row.pinned,
                archived = row.archived,
                sequence = row.sequence,
                syncError = previous?.syncError,
                metadata = row.metadata,
            )
            // This is read on the collecting coroutine, before the switch to Main.
            val markdownPending = store.editorStepsPending(id)
            val markdownBaseRef = store.dao.base(id)?.bodyRef
            val previewSafe = readingPreviewAllowed(
                markdownPending,
                markdownBaseRef,
                row.bodyRef,
                0,
            )
            withContext(Dispatchers.Main) {
                // localNoteState still holds the previous note here. For example, with old title
                // "Plan", draft "Plan " and row title "Plan B", the draft is dropped and the
                // editor gets "Plan B". A draft of "Plans" is kept.
                val observedServerTitle = localNoteState.value?.title
                if (
                    observedServerTitle != null &&
                    next.title != observedServerTitle &&
                    state.draftTitle?.trim() == observedServerTitle
                ) {
                    state.draftTitle = null
                    // The title command is sent only once the editor reports it is ready.
                    if (controller.ready) controller.command("title", next.title)
                }
                // The reference and the body are written as a pair, so the next row's comparison
                // and body reuse see matching values. The note itself is published last.
                cachedBodyRefState.value = row.bodyRef
                cachedBodyState.value = next.content
                previewSafeState.value = previewSafe
                localNoteState.value = next
            }
        }
    }
}
