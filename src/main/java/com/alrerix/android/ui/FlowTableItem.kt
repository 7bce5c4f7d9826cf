/*
 * Adds one lazy-list item per record, each a horizontal row made of a viewport-wide summary card,
 * then a 140dp cell per extra field, then a divider. Whether the record's id is in state.selected
 * sets the background of the card and of every cell. Taps, long presses and checkbox changes all
 * pass the shared state and the record to the handlers. state.dense sets one height that the card
 * and the cells both use, so they line up.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.fieldValue
import com.alrerix.android.flows.text

import org.json.JSONObject

// One table row per record: a fixed-width main card followed by one cell per extra field.
@OptIn(ExperimentalFoundationApi::class)
internal fun LazyListScope.flowTableItems(
    records: List<FlowRecord>,
    palette: NotesPalette,
    viewport: Dp,
    state: FlowsState,
    actions: FlowActions,
    extraFields: List<JSONObject>,
    stageNames: Map<String, String>,
    flow: FlowRecord,
) {
    // No key is passed, so list items are matched by position rather than by record id.
    items(records) { record ->
        Row(verticalAlignment = Alignment.Top) {
            /**
             * Worked out once per row so that the card and all extra cells show the same selection
             * tint.
             */
            val selected = record.id in state.selected
            /**
             * Fixed to the viewport width, so the extra field cells start beyond the first screen
             * width; the height rule must match the cells below.
             */
            Row(
                modifier = Modifier
                    .width(viewport)
                    .height(if (state.dense) 48.dp else 52.dp)
                    .background(if (selected) palette.tint else palette.raised)
                    .combinedClickable(
                        onLongClick = { toggleSelection(state, record) },
                        onClick = { openActions(state, record, actions) },
                    )
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The checkbox sets an explicit checked value through setSelected, while a long
                // press on the card goes through toggleSelection.
                Box(Modifier.width(30.dp)) {
                    WaCheckbox(
                        selected,
                        { checked -> setSelected(state, record, checked) },
                        Modifier.size(30.dp).minimumInteractiveComponentSize(),
                    )
                }
                // The weights 1.6, 1.1, 0.8 and 0.6 sum to 4.1, so the name gets about 39% of the
                // width left after the checkbox and spacing.
                NText(record.name, 14, weight = FontWeight.Medium, modifier = Modifier.weight(1.6f), lines = 2)
                // A stage id that is missing from stageNames shows as blank text.
                NText(stageNames[record.text("stage")].orEmpty(), 13, palette.sec, modifier = Modifier.weight(1.1f))
                // The symbol position comes from the flow and defaults to "prefix" when unset.
                NText(
                    flowMoney(
                        record.number("expectedRevenue"),
                        cardCurrency(record, flow),
                        flow.text("currencySymbolPosition", "prefix"),
                    ),
                    13,
                    modifier = Modifier.weight(0.8f),
                )
                // The probability is shown as a whole number with toInt, followed by a space and a
                // percent sign.
                NText("${record.number("probability").toInt()} %", 13, palette.ter, modifier = Modifier.weight(0.6f))
            }
            /**
             * Cells follow the order of extraFields; an empty list leaves only the card.
             */
            extraFields.forEach { field ->
                Box(
                    modifier = Modifier
                        .width(140.dp)
                        .height(if (state.dense) 48.dp else 52.dp)
                        .background(if (selected) palette.tint else palette.raised)
                        .clickable { fieldAction(state, record, actions) }
                        .padding(8.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // Each cell looks up the record's value under the field's "key" text.
                    NText(fieldValue(record, field.text("key")), 13, palette.sec, lines = 2)
                }
            }
        }
        // Placed inside the item, so every record, including the last, is followed by a divider.
        HorizontalDivider(color = palette.alt)
    }
}

/** A long press adds the record to the selection, or takes it out when it is already in. */
private fun toggleSelection(state: FlowsState, record: FlowRecord) =
    FlowCardSelectionToggle(state, record)(record.id !in state.selected)

/** Sets whether the record is selected. */
private fun setSelected(state: FlowsState, record: FlowRecord, checked: Boolean) =
    FlowCardSelectionToggle(state, record)(checked)

/** A tap on the row toggles it while a selection is active and otherwise opens the card. */
private fun openActions(state: FlowsState, record: FlowRecord, actions: FlowActions) =
    FlowCardTapToggleOrOpen(state, record, actions)()

/** A tap on a field cell acts as a tap on its row. */
private fun fieldAction(state: FlowsState, record: FlowRecord, actions: FlowActions) =
    FlowCardTapToggleOrOpen(state, record, actions)()
