/*
 * Suspends until the activity finishes the cut for the stored recording id, passing null for the
 * note.
 */
package com.alrerix.android.meeting

// Coroutine body that finishes the cut without a re-entry note.
internal class KeepCutAction(
    private val activity: MeetingRoomActivity,
    private val id: String,
) {
    suspend operator fun invoke() {
        activity.finishCut(id, null)
    }
}
