package com.alrerix.android.ui

/** An interval by id, with its start and end. */
data class CalendarInterval(
    val id: String,
    val start: Int,
    val end: Int,
)
