/*
 * Lets code that expects a RoomAct handler call the activity's act directly.
 */
package com.alrerix.android.meeting

// Bound method reference MeetingRoomActivity::act.
internal class RoomActRef2(private val receiver: MeetingRoomActivity) : (RoomAct) -> Unit {
    override fun invoke(roomAct: RoomAct) = receiver.act(roomAct)
}
