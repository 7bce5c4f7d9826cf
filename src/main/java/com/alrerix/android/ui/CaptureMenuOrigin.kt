/*
 * Holds the pending menu dictate action and the open note's context in Compose snapshot state, so
 * readers recompose whenever hold or clear changes it.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Observable holder for a pending menu dictate request, whether a note is
 * open, and how to insert text at that note's cursor.
 */
object CaptureMenuOrigin {
    var dictate: (() -> Unit)? by mutableStateOf(null)
    var inNote: Boolean by mutableStateOf(false)
    var atCursor: ((String) -> Unit)? by mutableStateOf(null)

    /** Title of the note `atCursor` writes to. */
    var noteTitle: String? by mutableStateOf(null)

    /**
     * All four fields are replaced together, and omitted arguments reset atCursor and noteTitle to
     * null instead of keeping old values.
     */
    fun hold(
        dictate: () -> Unit,
        inNote: Boolean,
        atCursor: ((String) -> Unit)? = null,
        noteTitle: String? = null,
    ) {
        this.dictate = dictate
        this.inNote = inNote
        this.atCursor = atCursor
        this.noteTitle = noteTitle
    }

    fun clear() {
        dictate = null
        inNote = false
        atCursor = null
        noteTitle = null
    }
}
