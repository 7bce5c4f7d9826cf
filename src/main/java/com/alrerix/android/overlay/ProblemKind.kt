/*
 * Selects which problem card the overlay shows; each ProblemCard carries exactly one kind.
 */
package com.alrerix.android.overlay

/** The kinds of problem card the overlay can show. */
enum class ProblemKind {
    PASTE,
    MICROPHONE,
    SILENT,
    FAILED,
    SAVED,
    CREDITS,
    NOT_STARTED,
    IDLE_SOON,
    STILL_DICTATING,
    CLOSED_IDLE,
    CLOSED_NO_ANSWER
}
