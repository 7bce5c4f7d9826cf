package com.alrerix.android.overlay

/**
 * A reminder about a dictation process, identified by [processId].
 */
data class DictationAlert(
    val kind: ProblemKind,
    val processId: String,
    val deadline: Long = 0L,
    val minutes: Int = 0,
)
