/*
 * Exposes the activity's reopen as a no-argument function that callers can run without holding the
 * activity.
 */
package com.alrerix.android.meeting

// Bound method reference MeetingRoomActivity::reopen, called with its default argument.
internal class BackToMeetingAction(private val receiver: MeetingRoomActivity) : () -> Unit {
    override fun invoke() = receiver.reopen()
}
