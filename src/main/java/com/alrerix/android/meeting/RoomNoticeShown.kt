/*
 * A notice to display, with its text arguments and position, defaulting to 1 of 1.
 */
package com.alrerix.android.meeting

data class RoomNoticeShown(
    val notice: RoomNotice,
    val args: List<String> = emptyList(),
    val index: Int = 1,
    val total: Int = 1,
)
