/*
 * Builds the parts of a flow card: a revenue summary line for closing pipelines, a chip row for
 * choosing a stage and contacting the person, and the card's cover. The chips change the shared
 * FlowsState sheet or pass the call to FlowActions.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.stageLabel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONObject

// Only closing-type pipelines show the expected revenue line.
@Composable
private fun FlowCardValue(flow: FlowRecord, pipelineItem: FlowRecord?) {
    // A null pipeline item also returns here, so the later lines can use pipelineItem as non-null.
    if (pipelineItem?.text("flowType") != "cierre") return
    // probability is truncated by toInt, so 39.9 shows as "39 %".
    val value = flowMoney(
        flow.number("expectedRevenue"),
        cardCurrency(flow, pipelineItem),
        pipelineItem.text("currencySymbolPosition", "prefix"),
        false,
    ) + " " + cardCurrency(flow, pipelineItem) + " · " + flow.number("probability").toInt() + " % · " +
        tr("cierre", "closing") + " " + flowDate(flow.text("expectedCloseDate"), true)
    NText(value, size = 13, color = LocalNotesPalette.current.ter_0d7)
}

@Composable
private fun FlowCardChips(
    state: FlowsState,
    actions: FlowActions,
    flow: FlowRecord,
    pipelineItem: FlowRecord?,
    horizontalPadding: Dp = 16.dp,
) {
    FlowChips(padding = horizontalPadding) {
        // If the pipeline is missing or has no stage whose id matches, the label is empty.
        val stage = pipelineItem?.list("stages")?.firstOrNull { it.text("id") == flow.text("stage") }
            ?.let { stageLabel(it) }.orEmpty()
        LibraryChip(stage, true, "expand_more") { state.sheet = FlowSheet.SelectStage }
        // Contact chips are disabled when the field is blank.
        LibraryChip(tr("Llamar", "Call"), leadingIcon = "call", enabled = flow.text("phone").isNotBlank()) {
            actions.contact("tel", flow.text("phone"))
        }
        LibraryChip(tr("Correo", "Email"), leadingIcon = "mail", enabled = flow.text("email").isNotBlank()) {
            actions.contact("mailto", flow.text("email"))
        }
    }
}

/**
 * Uses the card's own cover first, or JSON null when it has none. If noteCover gives null, the
 * cover is built from the tags instead, using an empty array when there are none.
 */
fun flowCardCover(card: FlowRecord): NoteCover =
    noteCover(JSONObject().put("cover", card.data.opt("cover") ?: JSONObject.NULL).toString())
        ?: noteColorCover(JSONObject().put("tags", card.data.optJSONArray("tags") ?: JSONArray()).toString())
