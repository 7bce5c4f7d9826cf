/*
 * Exposes the activity's now as a function that returns a Long.
 */
package com.alrerix.android.meeting

// Bound method reference MeetingRoomActivity::now.
internal class NowReference(private val receiver: MeetingRoomActivity) : () -> Long {
    override fun invoke(): Long = receiver.now()
}
