/*
 * Ways the meeting room can end: ask, with an optional notice, close, or save.
 */
package com.alrerix.android.meeting

sealed interface RoomEnd {
  data class Ask(val reason: RoomNotice?) : RoomEnd

  data class Close(val tell: Boolean) : RoomEnd

  data class Save(val fromWindow: Boolean) : RoomEnd
}
