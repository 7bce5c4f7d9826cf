package com.alrerix.android.meeting

/**
 * What the live meeting screen shows for one side, pushed whole.
 */
data class MeetingTextNow(
    val turns: List<RoomTurn> = emptyList(),
    val line: String = "",
    val lineTranslated: String? = null,
    val target: String? = null,
    val cut: Boolean = false,
)
