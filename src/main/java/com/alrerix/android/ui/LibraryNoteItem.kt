/*
 * Lazy-list row for the note at index, drawn as a VaultNoteRow with its date text plus open and
 * action callbacks.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.alrerix.android.net.Note

@Composable
internal fun LazyItemScope.LibraryNoteItem(

    items: List<Note>,

    index: Int,

    callbacks: LibraryCallbacks,

    state: LibraryState,

) {

    val note = items[index]

    val date = libraryDate(note)

    // Remembered so recomposition reuses the callback until callbacks or note changes.
    val onOpen = remember(callbacks, note) { OpenNoteAction(callbacks, note) }

    val onActions = remember(state, note) { NoteAction(state, note) }

    VaultNoteRow(note, date, onOpen, onActions)

}
