/*
 * Creates a note in the owner's notes session with the explanation title. The body is the process
 * result, then a blank line, then the explanation.
 */
package com.alrerix.android.overlay

import com.alrerix.android.R
import com.alrerix.android.local.NoteRow
import com.alrerix.android.net.NotesRepository

/** Saves an explanation, after the process result, as a note of the process owner. */
internal class ExplanationNote(
    private val runtime: CompanionRuntime,
    private val process: CompanionProcess,
    private val explanation: String,
) {
    operator fun invoke(): NoteRow = NotesRepository.session(runtime.context, process.owner).store.createNote(
        runtime.context.getString(R.string.companion_explanation_title),
        (process.result?.let { it + "\n\n" } ?: "") + explanation,
    )
}
