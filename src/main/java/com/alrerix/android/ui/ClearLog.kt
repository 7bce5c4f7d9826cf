/*
 * Nulling the log leaves readers of state.log with nothing to show.
 */
package com.alrerix.android.ui

/** Clears the state's log. */
private fun clearLog(state: TasksState) {
    state.log = null
}
