package com.alrerix.android.ui

// One speaker turn of a live transcript.
data class LiveTurn(val text: String, val atMs: Long, val channel: Int?, val partial: Boolean = false)
