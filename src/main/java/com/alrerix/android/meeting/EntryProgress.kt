package com.alrerix.android.meeting

/**
 * Where a join currently is. sinceMs is stamped by the source of the step;
 * -1 = not stamped.
 */
data class EntryProgress(
    val step: EntryStep,
    val tries: Int = 1,
    val refused: Boolean = false,
    val name: String? = null,
    val sinceMs: Long = -1,
    /** Whether the mic has been measured alive during this attempt. */
    val micMeasured: Boolean = false,
)
