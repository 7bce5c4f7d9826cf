/*
 * Callable requesting the Note sheet's actions for one note's id.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

class NoteAction(private val state: LibraryState, private val note: Note) : () -> Unit {
    override fun invoke() = state.actions(LibrarySheet.Note, note.id)
}
