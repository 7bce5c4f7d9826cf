package com.alrerix.android.local

/** A note that cannot be opened yet, and why. */
data class StuckNote(
    val id: String,
    /** Human-readable label. */
    val title: String,
    /** Why the note cannot be opened yet. */
    val reason: String,
    /** True when only the title is available. */
    val titleOnly: Boolean,
)
