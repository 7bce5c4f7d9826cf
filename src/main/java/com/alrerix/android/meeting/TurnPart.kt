package com.alrerix.android.meeting

// One part of a committed turn: its span of the turn's text, and the stream key
// its translation is looked up by.
data class TurnPart(val from: Int, val to: Int, val key: String?)
