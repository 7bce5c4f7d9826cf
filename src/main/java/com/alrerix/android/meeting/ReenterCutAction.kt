/*
 * Gets the saved re-entry note for the recording before finishing the cut.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.CaptureUiRepository

// Finishes the cut with the re-entry note stored for the recording and returns that note.
internal class ReenterCutAction(
    private val activity: MeetingRoomActivity,
    private val id: String,
) {
    suspend operator fun invoke(): String? {
        // The note is read first so finishCut receives it, and it is still returned when it is
        // null.
        val note = CaptureUiRepository.open(activity).reentryNote(id)
        activity.finishCut(id, note)
        return note
    }
}
