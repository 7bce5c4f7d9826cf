/*
 * Draws one note row of a lazy list from the note at the index, with a sort-dependent date, an
 * optional folder path and its folder's visible fields. The row's modifier chains item motion, an
 * entrance effect driven by the index, a place origin from notePlace for the note id, and
 * segmenting sized by the shown list.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alrerix.android.net.Note

internal class NoteItemContent(
    private val items: List<Note>,
    private val state: LibraryState,
    private val where: Boolean,
    private val index: LibraryIndex,
    private val model: LibraryModel,
    private val entrance: ListEntrance,
    private val shown: List<*>,
    private val callbacks: LibraryCallbacks,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val note = items[i]
        val date = rowDate(note, state.sort)
        // The folder path is filled in only when where is true.
        val path = if (where) index.path(note.folderId) else null
        // Uses the first folder in model.folders with the note's folderId, and is null when none
        // matches.
        val visibleFields = model.folders.firstOrNull { it.id == note.folderId }?.visibleFields
        // The segment count comes from shown.size, not items.size.
        NoteRow(
            note,
            date,
            path,
            visibleFields,
            scope.itemMotion()
                .listEntrance(
                    entrance,
                    i,
                )
                .placeOrigin(notePlace(note.id))
                .segment(i, shown.size),
            onOpen = remember(callbacks, note) { { callbacks.onOpen(note) } },
            onLongPress = remember(state, note) { { state.setEditing(note) } },
        )
    }
}
