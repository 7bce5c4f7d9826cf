/*
 * Changes the row's membership in the shared selected set by assigning the result of toggle on the
 * row id, with no other checks.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantThread

@Suppress("ktlint:standard:function-naming")
internal class HistoryRowSelectToggle(
    private val state: AssistantState,
    private val row: AssistantThread,
) : () -> Unit {
    override fun invoke() {
        state.selected = state.selected.toggle(row.id)
    }
}
