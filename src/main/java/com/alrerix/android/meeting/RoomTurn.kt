package com.alrerix.android.meeting

// One committed turn inside the meeting — mine or another human's — with its translation
// (null when there is none) and the parts its text is built from.
data class RoomTurn(
    val mine: Boolean,
    val text: String,
    val at: String,
    val translated: String? = null,
    val id: Long = 0,
    val parts: List<TurnPart> = emptyList(),
)
