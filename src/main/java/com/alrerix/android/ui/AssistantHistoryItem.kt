/*
 * Renders one row of the assistant chat history for the thread at a given index, as an extension
 * on LazyItemScope so a lazy list can call item(index) for each entry. The row reads the selection
 * from the shared AssistantState and writes a new set back on long press, while a tap hands the
 * state and thread to action. Rows in group 0 get the awaiting test tag, the awaiting flag and the
 * dot badge.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag

import com.alrerix.android.assistant.AssistantContext
import com.alrerix.android.assistant.AssistantThread

/** One chat in the history list, within its [group]: its note or space, turn count and selection. */
class AssistantHistoryItem(
    private val items: List<AssistantThread>,
    private val counts: Map<String, Int>,
    private val group: Int,
    private val untitled: String,
    private val rows: List<AssistantThread>,
    private val state: AssistantState,
    private val p: NotesPalette,
    private val action: (AssistantState, AssistantThread) -> Unit,
    private val noteTitleOf: (String) -> String?,
) {
    @Composable
    @Suppress("LongMethod")
    fun LazyItemScope.item(index: Int) {
        // index must be valid for items or this throws; segment placement below is computed
        // against rows.size instead.
        val thread = items[index]
        // The linked note's title, a generic note label if it has none, or the space label.
        val meeting = thread.noteId?.let { id ->
            noteTitleOf(id) ?: a(A.Note)
        } ?: a(A.Space)
        // Threads absent from counts show zero turns.
        val turns = counts[thread.id] ?: 0

        // Keyed on state, action and thread so the click lambda keeps its identity across
        // recompositions and is rebuilt only when one of them changes.
        val open = remember(state, action, thread) {
            { action(state, thread) }
        }
        val toggle = remember(state, thread) {
            {
                // The set is replaced, not mutated, so the snapshot state sees a write and
                // recomposes; e.g. {a} long-pressed on b gives {a, b}, then on a gives {b}.
                state.selected = if (thread.id in state.selected) {
                    state.selected - thread.id
                } else {
                    state.selected + thread.id
                }
            }
        }

        // Only group 0 counts as awaiting.
        val hunkedFile = group == 0
        // Once any thread is selected, every row shows a check, so the first long press starts
        // selection and emptying the set ends it.
        EntityRow(
            title = AssistantContext.shownTitle(thread.title, untitled),
            modifier = Modifier.segment(index, rows.size)
                .background(
                    if (thread.id in state.selected) p.tint else Color.Transparent,
                ).then(if (hunkedFile) Modifier.testTag("assistant-history-awaiting") else Modifier),
            leadingContent = if (state.selected.isNotEmpty()) {
                { HistorySelectCheck(marked = thread.id in state.selected, p = p) }
            } else {
                null
            },
            trailingContent = {
                HistoryRowTrailing(
                    awaiting = hunkedFile,
                    p = p,
                    meeting = meeting,
                    turns = turns,
                )
            },
            metas = listOfNotNull(
                // Pinned chats show a pin, except in the pinned filter.
                EntityMeta(a(A.Pinned), "push_pin").takeUnless {
                    // The pin shows only when pinnedAt is above zero.
                    state.filter == 3 || AssistantContext.pinnedAt(thread.settings) <= 0L
                },
                EntityMeta(chatWhen(thread.updatedAt)),
            ),
            onClick = open,
            onLongClick = toggle,
            badge = if (hunkedFile) {
                { AwaitingDot(p) }
            } else {
                null
            },
        )
    }
}
