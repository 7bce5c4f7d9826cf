/*
 * The automation rules of a flow or a task project: RuleList shows each rule with its trigger and
 * action, its first error, a switch and a delete button, and sends the whole updated list through
 * save; RuleEditor edits one rule draft held as a JSON string. The triggers and actions offered
 * come from the rule scope's catalogs, a stage choice from the given stages, and the editor saves
 * only a rule without errors, marked custom by finishedRule.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.RuleScope
import com.alrerix.android.flows.actionsOf
import com.alrerix.android.flows.array
import com.alrerix.android.flows.finishedRule
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import com.alrerix.android.flows.triggersOf
import com.alrerix.android.flows.withRule
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each rule of [rules] opens in [edit] on a tap. Switching one on while [errors] finds problems
 * reports them through [notice] instead; switching and deleting send the new list to [save].
 */
@Composable
internal fun RuleList(
    rules: List<JSONObject>,
    errors: (JSONObject) -> List<String>,
    edit: (JSONObject) -> Unit,
    save: (List<JSONObject>) -> Unit,
    notice: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    rules.forEach { rule ->
        val problems = errors(rule)
        val on = rule.optBoolean("enabled", true)
        Row(
            Modifier.fillMaxWidth().clickable { edit(rule) }.padding(start = 20.dp, end = 8.dp, top = 6.dp, bottom = 6.dp).testTag("rule-${rule.text("id")}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                NText(rule.text("name").ifBlank { tr("Regla sin nombre", "Unnamed rule") }, 15, palette.text, maxLines = 1)
                NText(listOf(rule.text("when"), rule.text("then")).filter { it.isNotBlank() }.joinToString(" → "), 12, palette.sec, maxLines = 1)
                problems.firstOrNull()?.let { NText(it, 12, palette.err, maxLines = 1) }
            }
            TouchIcon(if (on) "toggle_on" else "toggle_off", if (on) tr("Pausar regla", "Pause rule") else tr("Activar regla", "Turn rule on"), onClick = {
                if (!on && problems.isNotEmpty()) notice(problems.joinToString(". "))
                else save(rules.withRule(JSONObject(rule.toString()).put("enabled", !on).put("status", if (on) "disabled" else "active")))
            })
            TouchIcon("delete", tr("Eliminar regla", "Delete rule"), onClick = { save(rules.filter { it.text("id") != rule.text("id") }) })
        }
    }
}

/**
 * Edits the rule [draft] through [change]: its name, trigger, source stages, action, and the
 * action's title or target stage among [stages]. [simulate] counts what the trigger would reach
 * now; [records] are the other records a rule may point to. Saving with [errors] left reports them
 * through [notice]; otherwise [save] receives the finished rule.
 */
@Composable
internal fun RuleEditor(
    scope: RuleScope,
    draft: String,
    change: (String) -> Unit,
    stages: List<JSONObject>,
    records: List<FlowRecord>,
    errors: List<String>,
    simulate: (JSONObject) -> Int,
    close: () -> Unit,
    notice: (String) -> Unit,
    save: (JSONObject) -> Unit,
) {
    val palette = LocalNotesPalette.current
    val rule = JSONObject(draft)
    val trigger = rule.optJSONObject("trigger") ?: JSONObject()
    val action = rule.optJSONObject("action") ?: JSONObject()
    // Every edit rewrites the whole draft, so the caller holds one string.
    fun edit(part: String, key: String, value: Any) =
        change(JSONObject(draft).apply { put(part, (optJSONObject(part) ?: JSONObject()).put(key, value)) }.toString())
    val sourceIds = trigger.array("stageIds").let { ids -> (0 until ids.length()).map { ids.getString(it) } }
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("rule-editor"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TouchIcon("arrow_back", tr("Volver", "Back"), onClick = close)
            NText(tr("Regla", "Rule"), 17, palette.text, FontWeight.SemiBold, Modifier.weight(1f))
        }
        LibraryInput(value = rule.text("name"), onValueChange = { change(JSONObject(draft).put("name", it).toString()) }, modifier = Modifier.fillMaxWidth().testTag("rule-name"), singleLine = true, placeholder = tr("Nombre", "Name"))
        NText(tr("Cuando", "When"), 13, palette.sec)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            triggersOf(scope).forEach { (type, label) -> LibraryChip(tr(label.first, label.second), active = trigger.text("type") == type, onClick = { edit("trigger", "type", type) }) }
        }
        if (trigger.text("type") in setOf("stage_entered", "blocked_duration")) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            stages.forEach { stage ->
                val id = stage.text("id")
                LibraryChip(stage.text("name"), active = id in sourceIds, onClick = {
                    edit("trigger", "stageIds", JSONArray(if (id in sourceIds) sourceIds - id else sourceIds + id))
                })
            }
        }
        NText(tr("Entonces", "Then"), 13, palette.sec)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            actionsOf(scope).forEach { (type, label) -> LibraryChip(tr(label.first, label.second), active = action.text("type") == type, onClick = { edit("action", "type", type) }) }
        }
        if (action.text("type") in setOf("create_task", "create_related_card")) {
            LibraryInput(value = action.text("title"), onValueChange = { edit("action", "title", it) }, modifier = Modifier.fillMaxWidth().testTag("rule-title"), singleLine = true, placeholder = tr("Título", "Title"))
        }
        if (action.text("type") in setOf("move_stage", "cycle_schedule_next")) FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            stages.forEach { stage -> LibraryChip(stage.text("name"), active = action.text("stageId") == stage.text("id"), onClick = { edit("action", "stageId", stage.text("id")) }) }
        }
        NText(tr("Hoy alcanzaría {0}", "It would reach {0} today", simulate(trigger)), 13, palette.ter)
        errors.forEach { NText(it, 12, palette.err) }
        PrimaryButton(tr("Guardar", "Save"), Modifier.testTag("rule-save")) {
            if (errors.isNotEmpty()) notice(errors.joinToString(". ")) else save(finishedRule(rule, scope))
        }
    }
}
