/*
 * Callable that opens one note by passing its id to the library callbacks.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

class OpenNoteAction(
    private val callbacks: LibraryCallbacks,
    private val note: Note,
) : () -> Unit {
    override fun invoke() {
        callbacks.open(note.id)
    }
}
