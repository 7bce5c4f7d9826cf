/*
 * Suspends until the activity's cutRecording finishes and returns its result.
 */
package com.alrerix.android.meeting

// Coroutine body that cuts the current recording.
internal class CutRecordingAction(private val activity: MeetingRoomActivity) {
    suspend operator fun invoke() = activity.cutRecording()
}
