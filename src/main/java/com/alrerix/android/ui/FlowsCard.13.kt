/*
 * Shows a flow record's checklist block as a labelled list of rows with a drag handle, checkbox,
 * tappable text and remove button, followed by an add action. The block value is a JSON array
 * string of item objects. Each toggle or removal builds a full new list from the parsed items and
 * saves it through actions.updateBlock with SINGLE_BLOCK impact. Text edits and new items go
 * through state.editor instead of being saved here.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Composable
private fun FlowChecklist(record: FlowRecord, block: JSONObject, value: String, state: FlowsState, actions: FlowActions) {
    // An unreadable checklist is shown as such and left untouched.
    val array = try {
        // A blank value counts as an empty checklist rather than a parse error, so a fresh block
        // reads "0 of 0".
        if (value.isBlank()) JSONArray() else JSONArray(value)
    } catch (e: JSONException) {
        FlowEmpty(tr("No se puede leer este checklist. Se conserva sin modificar.", "This checklist cannot be read. It is preserved unchanged."))
        // Returning here skips the label, rows and add action, so nothing can save over the
        // unreadable value.
        return
    }
    val items = array.objects()
    // Serialises the whole given list as the new block value, replacing the old array rather than
    // patching one entry.
    fun save(list: List<JSONObject>) {
        actions.updateBlock(state, record, block, JSONArray(list).toString(), FlowsImpact.SINGLE_BLOCK)
    }
    // Counts items whose "checked" is true; three items with two checked gives "label · 2 of 3".
    Box(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 4.dp)) { GroupLabel(text(block, "label") + " · " + items.count { it.optBoolean("checked") } + " " + tr("de", "of") + " " + items.size) }
    items.forEachIndexed { index, item ->
        val dragOffset = remember { mutableFloatStateOf(0f) }
        // The pointer input restarts when index or record.raw changes, and its handler is rebuilt
        // when the parsed items or the block change.
        val pointerInput = Modifier.fillMaxWidth().pointerInput(
            index,
            record.raw,
            remember(record, items, index, state, actions, block) {
                FlowChecklistPointerHandler(dragOffset, items, index, state, record, actions, block)
            },
        )
        Row(pointerInput, verticalAlignment = Alignment.CenterVertically) {
            Symbol("drag_indicator", size = 18)
            WaCheckbox(
                checked = item.optBoolean("checked"),
                onCheckedChange = remember(record, items, index, state, actions, block) {
                    { checked ->
                        val updated = items.mapIndexed { itemIndex, entry ->
                            if (itemIndex == index) merge(entry, JSONObject().put("checked", checked)) else entry
                        }
                        // Only the toggled entry gets the new checked flag merged in, and its
                        // other fields are kept.
                        save(updated)
                    }
                },
            )
            NText(text(item, "text"), 14, modifier = Modifier.weight(1f).clickable {
                state.editor = FlowsEditor.FlowBlock.Checklist(block, index)
            })
            TouchIcon("close", tr("Quitar elemento", "Remove item"), size = 48, onClick = remember(record, state, actions, block, items, index) {
                {
                    // Removing index 1 from [a, b, c] saves [a, c].
                    val remaining = items.filterIndexed { itemIndex, _ -> itemIndex != index }
                    save(remaining)
                }
            })
        }
    }
    // A null itemIndex opens the editor for a new item rather than an existing one.
    TextAction(remember(state, block) { { state.editor = FlowsEditor.FlowBlock.Checklist(block, itemIndex = null) } }) { Symbol("add", size = 18); NText(tr("Añadir elemento", "Add item"), 14) }
}
