package com.alrerix.android.documents

/**
 * What a write left behind: the id of each note that got it, [inserted]
 * telling whether anything was inserted, and [fallback] saying the best
 * attempt was not made.
 */
data class Written(
    val noteIds: List<String>,
    val inserted: Boolean,
    val fallback: Boolean = false,
)
