/*
 * Shows a checked or unchecked circle for a history row, depending on whether the row's thread id
 * is in the shared selected set. It is drawn at size 22 in the primary colour.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.assistant.AssistantThread

@Suppress("ktlint:standard:function-naming")
internal class HistorySelectionIcon(
    private val state: AssistantState,
    private val row: AssistantThread,
    private val palette: NotesPalette,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Symbol(if (row.id in state.selected) "check_circle" else "radio_button_unchecked", size = 22, color = palette.primary)
    }
}
