/*
 * Click handler that shows the note action sheet for the captured note's id.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

internal class NoteActionsSheet(
    private val state: LibraryState,
    private val note: Note,
) : () -> Unit {
    override fun invoke() {
        state.actions(LibrarySheet.Note, note.id)
    }
}
