/*
 * Looks up a note title once for the activity's session.
 */
package com.alrerix.android.meeting

import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.flow.first

// Reads the title of a note, or null when the note is missing or its title is blank.
internal class NoteTitleAction(
    private val activity: MeetingRoomActivity,
    private val id: String,
) {
    suspend operator fun invoke(): String? {
        // Only the first emission is read, so the lookup is one-shot and not a live subscription.
        val title = NotesRepository.observeNote(NotesRepository.session(activity), id).first()?.title
        // A title made only of whitespace, such as "  ", becomes null, just as a missing note
        // does.
        return if (title != null && !title.isBlank()) title else null
    }
}
