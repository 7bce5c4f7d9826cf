/*
 * A row tap reads and updates the selected set shared through AssistantState, so its behaviour
 * depends on the current selection.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantThread

@Suppress("ktlint:standard:function-naming")
internal class HistoryRowClick(
    private val state: AssistantState,
    private val action: (A, String) -> Unit,
    private val row: AssistantThread,
) : () -> Unit {
    /** কিছু নির্বাচিত না থাকলে থ্রেডটি খোলে, নইলে নির্বাচন টগল করে। */
    override fun invoke() {
        // An empty set means no selection mode, so the tap opens the thread by passing A.Open and
        // the row id to action.
        if (state.selected.isEmpty()) {
            action(A.Open, row.id)
        } else {
            state.selected = state.selected.toggle(row.id)
        }
    }
}
