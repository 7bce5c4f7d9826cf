/*
 * One card as a board lane draws it: its name, for closing flows its value and probability, its
 * tags and its next step with the due label. The lane wraps it in the gestures that open, select
 * and drag it; the card sheet draws the same card again as its spotlight.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.array
import com.alrerix.android.flows.tr

/**
 * [card] of [flow] in a lane. A [selected] card is edged in the accent. A copy drawn only to be
 * seen, as behind a sheet, passes [focus] false so screen readers skip it.
 */
@Composable
internal fun FlowLaneCard(
    model: FlowsModel,
    flow: FlowRecord,
    card: FlowRecord,
    selected: Boolean = false,
    focus: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val p = LocalNotesPalette.current
    LibraryCard(if (focus) modifier else modifier.clearAndSetSemantics {}, selected = selected) {
        NText(card.name, 14, weight = FontWeight.SemiBold, maxLines = 3)
        // Only closing flows carry a value, as in the card's header.
        if (flow.text("flowType") == "cierre") {
            NText(
                flowMoney(card.number("expectedRevenue"), cardCurrency(card, flow), flow.text("currencySymbolPosition", "prefix")) +
                    " · " + card.number("probability").toInt() + " %",
                12,
                p.sec,
                maxLines = 1,
            )
        }
        val tags = card.data.array("tags").let { tags -> List(tags.length()) { tags.optString(it) } }.filter { it.isNotBlank() }
        if (tags.isNotEmpty()) NText(tags.joinToString(" · "), 12, p.ter, maxLines = 1)
        // The next step matches the card's nextStepTaskId by the activity's id or its taskId.
        val next = card.text("nextStepTaskId")
        val step = model.activities(card).firstOrNull { next.isNotBlank() && (it.id == next || it.text("taskId") == next) }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Symbol("event_upcoming", 14, if (step == null) p.ter else p.warn)
            NText(
                step?.let { "${it.name} · ${flowDueLabel(it.text("dueAt"), model.now)}" } ?: tr("Sin siguiente paso", "No next step"),
                12,
                if (step == null) p.ter else p.sec,
                maxLines = 1,
            )
        }
    }
}
