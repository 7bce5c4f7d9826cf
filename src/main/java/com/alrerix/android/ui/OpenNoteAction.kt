/*
 * Click handler that asks the library callbacks to open the captured note by its id.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Note

internal class OpenNoteAction(
    private val cb: LibraryCallbacks,
    private val note: Note,
) : () -> Unit {
    override fun invoke() {
        cb.open(note.id)
    }
}
