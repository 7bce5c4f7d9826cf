/*
 * Lists the meeting stages, from permission and opening through lobby to being out.
 */
package com.alrerix.android.meeting

// Where you are in the meeting. NOT_RECORDING is inside a meeting that is not recording,
// and OUT when there is no way in.
enum class RoomStage {
    PERMISSION, OPENING, ENTRY, LOBBY, INSIDE, NOT_RECORDING, OUT,
}
