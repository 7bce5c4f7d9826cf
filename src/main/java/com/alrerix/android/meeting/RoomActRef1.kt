/*
 * Hands each RoomAct passed to invoke straight to the held activity's act method.
 */
package com.alrerix.android.meeting

// Bound method reference MeetingRoomActivity::act.
internal class RoomActRef1(private val receiver: MeetingRoomActivity) : (RoomAct) -> Unit {
    override fun invoke(roomAct: RoomAct) = receiver.act(roomAct)
}
