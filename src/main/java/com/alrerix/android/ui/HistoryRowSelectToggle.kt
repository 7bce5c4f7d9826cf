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

/** The set with [item] removed when it holds it, or added when it does not. */
internal fun <T> Set<T>.toggle(item: T): Set<T> = if (item in this) this - item else this + item
