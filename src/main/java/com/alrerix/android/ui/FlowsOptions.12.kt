/*
 * Edits, displays and submits the draft card held in FlowsState as a JSON string. Edit helpers
 * rewrite the draft on each change and clear the message. editField chooses a file picker, a dock
 * panel or the keyboard according to the property kind. createCard validates the draft, folds
 * "__custom:" keys into a customFields array, normalizes fields and sends it, and the submitting
 * flag guards it until the create callback runs.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.cardErrors
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONArray
import org.json.JSONObject

// Writes one field into the draft JSON; a blank value removes the field.
private fun FlowsState.setDraftField(message: MutableState<String>, key: String, value: String) {
    message.value = ""
    val card = JSONObject(draft)
    if (value.isBlank()) card.remove(key) else card.put(key, value)
    draft = card.toString()
}

/**
 * Returns null for a missing or blank value. Revenue is formatted as money, dates go through
 * flowDate and files show their stored name. If any of that formatting fails, the raw text is
 * returned.
 */
private fun JSONObject.shownValue(record: FlowRecord, property: CardProperty): String? {
    val raw = text(property.key)?.takeIf { it.isNotBlank() } ?: return null
    if (property.key == "expectedRevenue") {
        FlowAmount.parse(raw)?.let { amount ->
            flowMoney(
                amount,
                flowCurrency(record),
                record.text("currencySymbolPosition", "prefix"),
                false,
            )?.let { return it }
        }
    } else if (property.kind == "date") {
        return flowDate(raw, true)
    } else if (property.kind == "file") {
        flowStoredFile(raw)?.text("name")?.let { return it }
    }
    return raw
}

private fun editField(
    dock: KeyboardDockState,
    actions: FlowActions,
    message: MutableState<String>,
    text: MutableState<String?>,
    property: CardProperty,
) {
    message.value = ""
    // For file fields, pickFieldFile gets the key after the first ':'. Choice and date fields
    // clear text and open a dock panel named by the key. Any other kind sets text to the key, so
    // the keyboard edits that field.
    when (property.kind) {
        "file" -> actions.pickFieldFile(null, property.key.substringAfter(':'))
        "choice", "date" -> {
            text.value = null
            dock.openPanel(property.key)
        }
        else -> {
            text.value = property.key
            dock.showKeyboard()
        }
    }
}

internal fun FlowsState.clearOrPark(text: MutableState<String?>) {
    // While a field is being edited, this only ends that edit. The card is parked only when no
    // edit is active.
    if (text.value != null) text.value = null else parkCard()
}

internal fun FlowsState.createCard(
    record: FlowRecord,
    stages: List<JSONObject>,
    actions: FlowActions,
    message: MutableState<String>,
) {
    // Blocks a second create while one request is pending.
    if (submitting) return
    val card = JSONObject(draft).put("flowId", record.id)
    card.remove("__stageChosen")
    // A blank value counts as "0", so revenue is optional but must parse as a finite, non-negative
    // amount.
    val amount = FlowAmount.parse(card.text("expectedRevenue").ifBlank { "0" })
    if (card.text("name").isBlank() || amount == null || amount < 0 || !amount.isFinite()) {
        message.value = tr("Revisa el nombre y el valor", "Check the name and value")
        return
    }
    // "__custom:budget" becomes {"key":"budget","value":...}. For a number, percent or currency
    // field, the value is FlowAmount.stored, or the raw text if it does not parse.
    val customKeys = card.keys().asSequence().filter { it.startsWith("__custom:") }.toList()
    if (customKeys.isNotEmpty()) {
        // Numeric custom fields are stored in their normalized form.
        val customFields = customKeys.map { prefixed ->
            val key = prefixed.substringAfter(':')
            val kind = record.list("fields").firstOrNull { it.text("key") == key }?.let { it.text("type") }
            val rawValue = card.text(prefixed)
            val value = if (kind in setOf("number", "percent", "currency")) {
                FlowAmount.parse(rawValue)?.let(FlowAmount::stored) ?: rawValue
            } else {
                rawValue
            }
            JSONObject().put("key", key).put("value", value)
        }
        card.put("customFields", JSONArray(customFields))
    }
    // These keys are removed before cardErrors runs, so validation only sees the folded
    // customFields array.
    customKeys.forEach(card::remove)
    val errors = cardErrors(record, card)
    if (errors.isNotEmpty()) {
        message.value = errors.joinToString(". ")
        return
    }
    card.put("expectedRevenue", amount)
    // With no chosen stage, the first stage's id is used. An empty stage list puts null.
    if (!card.has("stage")) card.put("stage", stages.firstOrNull()?.text("id"))
    if (card.has("tags")) {
        // Splits on commas and drops blanks, so "a, b,,c" becomes ["a","b","c"].
        card.put("tags", JSONArray(card.text("tags").split(',').map(String::trim).filter(String::isNotEmpty)))
    }
    submitting = true
    // Only this callback resets submitting. It stores the returned id and closes the sheet.
    actions.create("card", card) {
        cardId = it
        submitting = false
        sheet = FlowSheet.None
    }
}
