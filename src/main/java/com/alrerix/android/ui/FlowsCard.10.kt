/*
 * Renders editable property rows for a flow card. FlowCardRow formats a built-in field chosen by
 * its key, and FlowCustomRow formats a user-defined field looked up in the card's customFields
 * list. Both pass PropertyRowView a display string, with blank shown as "—". On edit, both hand
 * FlowsState.edit a key, a label and the raw or edit-formatted value, never the display string.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.array
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject

/** Cada fila es editable; los valores vacíos se muestran como "—". */
@Composable
private fun FlowCardRow(
    state: FlowsState,
    card: FlowRecord,
    flow: FlowRecord?,
    key: String,
    icon: String,
    label: String,
) {
    val tagArray = card.data.array("tags")
    // Tags are read once and reused for both the displayed list and the edit text.
    val tags = (0 until tagArray.length()).map { tagArray.getString(it) }
    val recurring = card.text("revenueKind") == "recurring"
    // The "—" fallback covers each whole branch. A recurring kind shows "kind · cadence", and
    // country with only an address shows just the address because blank parts are filtered out.
    val value = when (key) {
        "revenueKind" -> flowKindLabel(card.text(key)) + if (recurring) " · " + flowKindLabel(card.text("billingCadence")) else ""
        "expectedRevenue" -> flowMoney(card.number(key), cardCurrency(card, flow), flow?.text("currencySymbolPosition", "prefix") ?: "prefix", false)
        "probability" -> "${card.number(key).toInt()} %"
        "tags" -> tags.joinToString(", ")
        "country" -> listOf(card.text(key), card.text("address")).filter { it.isNotBlank() }.joinToString(" · ")
        "expectedCloseDate" -> flowDate(card.text(key), true)
        else -> card.text(key)
    }.ifBlank { "—" }
    PropertyRowView(
        label = label,
        value = value,
        icon = icon,
        onEdit = {
            state.edit(key, label, when {
                key == "tags" -> tags.joinToString(", ")
                // A blank amount stays blank instead of being turned into a number; otherwise
                // FlowAmount.editText formats the stored number.
                key == "expectedRevenue" || key == "probability" -> if (card.text(key).isBlank()) card.text(key) else FlowAmount.editText(card.number(key))
                else -> card.text(key)
            })
        },
        // Recurrencia junto al tipo de ingreso; dirección junto al país.
        inlineContent = if (key == "revenueKind" && recurring) {
            {
                OutlineAction(tr("Cadencia", "Cadence")) {
                    // Cadence is edited under its own key even though it sits on the revenueKind
                    // row.
                    state.edit("billingCadence", tr("Cadencia", "Cadence"), card.text("billingCadence"))
                }
            }
        } else if (key == "country" && "address" in flowEnabledFields(flow)) {
            {
                // Shown only when the flow enables the "address" field.
                OutlineAction(tr("Dirección", "Address")) {
                    state.edit("address", tr("Dirección", "Address"), card.text("address"))
                }
            }
        } else {
            // Null means the row gets no inline action.
            null
        },
    )
}

@Composable
private fun FlowCustomRow(state: FlowsState, card: FlowRecord, field: JSONObject) {
    val key = field.text("key")
    val label = field.text("label", key)
    // The first customFields entry with a matching key wins, and a missing entry yields an empty
    // string.
    val value = card.list("customFields")
        .firstOrNull { it.text("key") == key }
        ?.text("value") ?: ""
    val isDate = field.text("type") == "date"
    // Edits go to FlowsState under a "custom:"-prefixed key, which keeps them apart from built-in
    // keys.
    PropertyRowView(
        label = label,
        value = (if (isDate && value.isNotBlank()) flowDate(value, true) else value).ifBlank { "—" },
        icon = if (isDate) "event" else "info",
        onEdit = {
            state.edit(
                "custom:$key",
                label,
                if (field.text("type") in setOf("number", "percent", "currency") && value.toDoubleOrNull() != null) {
                    // Only number, percent or currency values that parse as doubles are
                    // reformatted; anything else is edited as stored.
                    FlowAmount.editText(value.toDouble())
                } else {
                    value
                },
            )
        },
    )
}
