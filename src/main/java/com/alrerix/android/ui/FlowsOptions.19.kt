/*
 * Shared Compose pieces for flow options screens, plus the paste logic for moved or copied cards.
 * FlowWipHelp shows a fixed bilingual hint in small tertiary-colored text. PanelChips wraps
 * settings content in a scrolling, weighted column. pasteCards reads the card rows named by the
 * clipboard, records undo state first, then either reassigns those cards to one stage or
 * duplicates them into it.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.tr
import org.json.JSONObject

@Composable
fun FlowWipHelp(modifier: Modifier = Modifier) = NText(
    tr(
        "Te avisa cuando esta etapa tiene demasiadas tarjetas. Nunca te impide moverlas.",
        "It warns you when this stage has too many cards. It never stops you from moving them.",
    ),
    size = 12,
    color = LocalNotesPalette.current.ter,
    modifier = modifier,
)

@Composable
private fun ColumnScope.PanelChips(content: @Composable () -> Unit) {
    // One scroll state drives both the thumb and the scrolling, so the two stay in step.
    val scroll = rememberScrollState()
    // weight(1f) makes the panel take the column's leftover height, so long content scrolls
    // instead of pushing sibling elements out.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .scrollThumb(scroll)
            .verticalScroll(scroll)
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = { SettingsGroup(LocalNotesPalette.current.surface, content = content) },
    )
}

/** Moves the clipboard cards into the given flow stage when they were cut, otherwise duplicates
 * them there; then clears the clipboard. */
private fun pasteCards(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    flow: FlowRecord,
    stage: String,
) {
    // Clipboard ids without a card row are dropped. An empty result still marks undo and clears
    // the clipboard.
    val cards = state.clipboard.mapNotNull { model.row("card", it) }
    // Undo is marked once, before any card changes, in both branches.
    if (state.cut) {
        state.markUndo(cards)
    } else {
        state.markUndo(emptyList(), insertBookmark = true)
    }
    for (card in cards) {
        if (state.cut) {
            actions.update(
                "card", card.id, JSONObject()
                    .put("flowId", flow.id)
                    .put("stage", stage),
            )
        } else {
            // state::markCreated is handed to duplicateCard as the callback for the new cards.
            actions.duplicateCard(card, flow.id, stage, state::markCreated)
        }
    }
    // The clipboard is cleared after both cut and copy, so each clipboard pastes only once.
    state.clipboard = emptyList()
}
