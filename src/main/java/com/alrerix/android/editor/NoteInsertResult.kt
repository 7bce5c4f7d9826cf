/*
 * Outcome of a delivery: the note now holding the text, either the target note or a new one.
 */
package com.alrerix.android.editor

interface NoteInsertResult {
    val noteId: String

    data class InNote(override val noteId: String, val viaEditor: Boolean) : NoteInsertResult

    data class NewNote(override val noteId: String, val reason: String) : NoteInsertResult
}
