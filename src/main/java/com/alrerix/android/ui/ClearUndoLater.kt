/*
 * Schedules the end of the undo grace window, unless a fixed time is set or nothing is pending.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Clears the completion-undo set once its grace window passes. Skipped when a fixed time is given. */
private suspend fun CoroutineScope.clearUndoLater(fixedNow: Long?, state: TasksState) {
    if (fixedNow != null || state.undo.isEmpty()) return
    // If undoUntil is 3 s ahead, this waits 3000 ms. A window that has already passed is clamped
    // to 0, so the set clears at once.
    delay((state.undoUntil - System.currentTimeMillis()).coerceAtLeast(0))
    state.undo = emptySet()
}
