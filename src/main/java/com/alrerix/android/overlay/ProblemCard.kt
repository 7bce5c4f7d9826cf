package com.alrerix.android.overlay

import com.alrerix.android.capture.PauseReason

/** A problem card shown by the overlay. */
data class ProblemCard(
    val kind: ProblemKind,
    val process: CompanionProcess,
    val seconds: Long,
    // Why capture is paused, when known.
    val reason: PauseReason? = null,
    // Countdown deadline; 0 when there is none.
    val deadline: Long = 0L,
    val minutes: Int = 0
)
