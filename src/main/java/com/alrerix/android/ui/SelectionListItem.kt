/*
 * Draws one library note row in a lazy list, looks the note up by position, and sends taps to
 * selection and the note action sheet.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alrerix.android.net.Note

@Composable
private fun LazyItemScope.SelectionListItem(index: Int, items: List<Note>, state: LibraryState) {
    // The index must be within items, or this throws.
    val note = items[index]
    LibraryNoteRow(
        note = note,
        date = libraryDate(note),
        selected = note.id in state.selected,
        onClick = { state.select(note.id) },
        onActions = { state.actions(LibrarySheet.Note, note.id) },
    )
}
