/*
 * A function object that passes every RoomAct it receives to the activity's act.
 */
package com.alrerix.android.meeting

// Bound method reference MeetingRoomActivity::act.
internal class RoomActRef3(private val receiver: MeetingRoomActivity) : (RoomAct) -> Unit {
    override fun invoke(roomAct: RoomAct) = receiver.act(roomAct)
}
