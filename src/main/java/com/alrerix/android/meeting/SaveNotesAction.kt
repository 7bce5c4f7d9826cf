/*
 * Writes value as the meeting notes for recording id in the capture UI store opened for the
 * activity.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.CaptureUiRepository

// Stores the meeting notes for the recording.
internal class SaveNotesAction(
    private val activity: MeetingRoomActivity,
    private val id: String,
    private val value: String,
) {
    suspend operator fun invoke() {
        CaptureUiRepository.open(activity).meetingNotes(id, value)
    }
}
