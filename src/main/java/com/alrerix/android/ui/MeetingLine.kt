package com.alrerix.android.ui

/** Строка встречи с её тоном. */
data class MeetingLine(val text: String, val tone: Tone) {
    /**
     * The three tones a meeting line can be shown with.
     */
    enum class Tone { QUIET, WARN, ERROR }
}
