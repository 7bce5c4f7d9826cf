/*
 * Saves text as a note for the process owner, tagging dictation results as dictation and
 * everything else as manual.
 */
package com.alrerix.android.overlay

import com.alrerix.android.net.NotesRepository

internal fun CompanionRuntime.saveAsNote(process: CompanionProcess, text: String) = NotesRepository.session(context, process.owner).store.createNote(
    title = noteTitle(process),
    content = text,
    source = if (process.tool == CompanionTool.DICTATE) "dictation" else "manual"
)
