/*
 * Returns a local note's content, or an empty string when the note is missing or its body is
 * unavailable.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

fun readNoteBody(session: NotesRepository.Session, id: String): String = NotesRepository.localNote(session, id)?.takeIf { it.bodyAvailable }?.content ?: ""
