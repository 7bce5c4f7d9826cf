/*
 * Menu handler that opens the captured note through the library callbacks by its id.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

private class OpenNoteFromMenu(
    private val cb: LibraryCallbacks,
    private val note: Note,
) : () -> Unit {
    override fun invoke() {
        cb.open(note.id)
    }
}
