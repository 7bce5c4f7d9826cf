/*
 * Flags telling whether undo and redo are each available.
 */
package com.alrerix.android.local

data class LibraryHistoryAvailability(
    val canUndo: Boolean,
    val canRedo: Boolean,
)
