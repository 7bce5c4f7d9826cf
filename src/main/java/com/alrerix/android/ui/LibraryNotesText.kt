package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

/** The text sent to the assistant when a selection should be read. */
internal fun libraryNotesText(ids: List<String>, session: NotesRepository.Session, each: Int): String =
    ids.mapNotNull { id -> NotesRepository.localNote(session, id) }
        .joinToString("\n\n---\n\n") { "# ${it.title}\n\n${clipText(readableText(it.content), each)}" }
