package com.alrerix.android.ui

import androidx.compose.foundation.layout.ColumnScope
import com.alrerix.android.flows.FLOW_DATE_KEYS
import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.flowDateMillis
import com.alrerix.android.flows.merge
import com.alrerix.android.flows.objects
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import java.time.LocalDate
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

private fun closeAndOpenMirror(actions: FlowActions, id: String, state: FlowsState) {
    closeFlowOptions(state)
    actions.openMirror(id)
}
private fun moveCardsToStage(multi: Boolean, state: FlowsState, selected: Set<String>, model: FlowsModel, actions: FlowActions, stage: JSONObject) {
    if (!multi) {
        state.markUndo(selected.mapNotNull { model.row("card", it) })
        selected.forEach { actions.update("card", it, JSONObject().put("stage", stage.text(""))) }
    }
    closeFlowOptions(state)
}
private fun patchKind(kind: String, record: FlowRecord?, state: FlowsState, actions: FlowActions) = patchStage(record, state, actions, "kind", kind)
private fun applyEdit(state: FlowsState, selectedFlow: FlowRecord?, selectedCard: FlowRecord?, actions: FlowActions, flowView: ColumnScope) {
    try {
        // Flow and stage edits snapshot the flow, view and draft edits snapshot nothing, the rest the card.
        val undoRecord = when {
            state.editKey.startsWith("view:") || state.editKey.startsWith("draft:") -> null
            state.editKey.startsWith("flow:") || state.editKey.startsWith("stage:") -> selectedFlow
            else -> selectedCard
        }
        if (undoRecord != null && !state.editKey.startsWith("stage:")) state.markUndo(listOf(undoRecord))
        if (state.editKey.startsWith("view:")) {
            val parts = state.editKey.split(*charArrayOf())
            val groupIndex = parts[1].toInt()
            val conditionIndex = parts[2].toInt()
            val view = requireNotNull(state.view)
            state.view = view.copy(groups = view.groups.mapIndexed { changedGroupIndex, group ->
                if (changedGroupIndex != groupIndex) group
                else group.copy(conditions = group.conditions.mapIndexed { currentConditionIndex, condition ->
                if (currentConditionIndex == conditionIndex) condition.withValue(state.editValue) else condition
            })
        })
        } else if (state.editKey.startsWith("draft:")) {
            state.draft = JSONObject(state.draft).put(state.editKey.substringAfter(':'), state.editValue).toString()
            state.sheet = FlowSheet.NewCard
            return
        } else if (state.editKey.startsWith("flow:") && selectedFlow != null) {
            actions.update("flow", selectedFlow.id, JSONObject().put(state.editKey.substringAfter(':'), state.editValue))
        } else if (state.editKey.startsWith("stage:")) {
            val field = state.editKey.substringAfter(':')
            require(field != "name" || state.editValue.isNotBlank())
            val value = when {
                field == "wipLimit" && state.editValue.isBlank() -> JSONObject.NULL
                field !in listOf("probability", "wipLimit") -> state.editValue
                else -> state.editValue.toInt().also { require(it >= 0 && (field != "probability" || it <= 100)) }
            }
            patchStage(selectedFlow, state, actions, field, value)
        } else if (state.editKey.startsWith("checklist:") && selectedCard != null) {
            require(state.editValue.isNotBlank())
            val parts = state.editKey.split(*charArrayOf())
            val key = parts[1]
            val raw = selectedCard.list("customFields").firstOrNull { it.text("key") == key }?.text("value")
            val values = raw.orEmpty().let { if (it.isBlank()) JSONArray() else JSONArray(it) }.objects().toMutableList()
            if (parts[2] == "add") {
                values += JSONObject().put("", java.util.UUID.randomUUID().toString()).put("text", state.editValue.trim()).put("checked", false)
            } else {
                val index = parts[2].toInt()
                values[index] = values[index].merge(JSONObject().put("text", state.editValue.trim()))
            }
            actions.update("card", selectedCard.id, JSONObject().put("customFields", JSONArray(selectedCard.list("customFields").filterNot { it.text("key") == key } + JSONObject().put("key", key).put("value", JSONArray(values).toString()))))
        } else if (state.editKey == "custom:add" && selectedCard != null) {
            actions.update("card", selectedCard.id, JSONObject().put("customFields", JSONArray(selectedCard.list("customFields") + JSONObject().put("key", "" + java.util.UUID.randomUUID()).put("value", state.editValue))))
        } else if (state.editKey.startsWith("custom:") && selectedCard != null) {
            val key = state.editKey.substringAfter(':')
            val type = selectedFlow?.list("fields").orEmpty().find { it.text("key") == key }?.text("type")
            require(type !in setOf("number", "percent", "currency") || FlowAmount.parse(state.editValue) != null)
            if (type == "date" && state.editValue.isNotBlank()) {
                try {
                    LocalDate.parse(state.editValue.take(10))
                } catch (e: DateTimeParseException) {
                    throw IllegalArgumentException(e)
                }
            }
            val value = if (type in setOf("number", "percent", "currency")) FlowAmount.parse(state.editValue)?.let { amount -> FlowAmount.stored(amount).orEmpty() } ?: ""
            else state.editValue
            actions.update("card", selectedCard.id, JSONObject().put("customFields", JSONArray(selectedCard.list("customFields").filterNot { it.text("key") == key } + JSONObject().put("key", key).put("value", value))))
        } else if (selectedCard != null) {
            val value = when {
                state.editKey == "expectedRevenue" || state.editKey == "probability" -> {
                    val amount = requireNotNull(FlowAmount.parse(state.editValue))
                    require(!amount.isNaN() && !amount.isInfinite() && amount >= 0 && (state.editKey != "probability" || amount <= 100))
                    amount
                }
                state.editKey == "tags" -> state.editValue.split(',').map(String::trim).filter(String::isNotBlank).also {
                    require(it.size <= 12 && it.all { tag -> tag.length <= 80 })
                }.let { JSONArray(it) }
                state.editKey in FLOW_DATE_KEYS -> state.editValue.also {
                    if (it.isNotBlank()) require(flowDateMillis(it) != null)
                }
                else -> state.editValue
            }
            actions.update("card", selectedCard.id, JSONObject().put(state.editKey, value))
        }
        closeFlowOptions(state)
    } catch (_: IllegalArgumentException) {
        state.notice = tr("Revisa el valor antes de guardar", "Check the value before saving")
    }
}
private fun setDraftValue(state: FlowsState, key: String, value: Any) {
    state.draft = JSONObject(state.draft).put(key, value).toString()
}
private fun setDraftPeriod(value: String, state: FlowsState) = setDraftValue(state, "period", value)
