/*
 * Builds the project automation-rule list and editor, both fed by the lanes that projectRuleStages
 * derives from the project's config JSON. projectRuleRecord wraps those lanes in a FlowRecord so
 * rules can be checked with ruleErrors in project scope. Rules live in the config's "automations"
 * array, and every save sends patch a JSON object holding the whole array, not just one rule.
 * projectRuleMatches gives the editor a count of non-archived project tasks a trigger would hit,
 * using projectLaneOf to map task statuses onto lanes.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.newRule
import com.alrerix.android.flows.ruleErrors
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import com.alrerix.android.flows.withRule
import com.alrerix.android.flows.RuleScope
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun TaskProjectRules(
    project: TaskProject,
    patch: (JSONObject) -> Unit,
    edit: (JSONObject) -> Unit,
    notice: (String) -> Unit,
) {
    // Any locale language other than "es" is treated as English.
    val english = LocalConfiguration.current.locales[0].language != "es"
    val settings = JSONObject(project.configJson)
    val stages = projectRuleStages(settings, english)
    val automations = settings.optJSONArray("automations")
    // A config without an "automations" array gives an empty list, which shows the hint text
    // below.
    val rules = automations?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()
    val preview = projectRuleRecord(project, stages)
    if (rules.isEmpty()) {
        NText(
            tr(
                "Agrega una regla para mover, marcar o dar seguimiento a las tareas de este proyecto.",
                "Add a rule to move, mark or follow up the tasks of this project.",
            ),
            13,
            LocalNotesPalette.current.ter,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
        )
    }
    // Each rule is validated against a record built from the same lanes, and saving sends the full
    // updated list back through patch.
    RuleList(
        rules = rules,
        errors = { rule -> ruleErrors(preview, rule, RuleScope.Project) },
        edit = edit,
        save = { updated -> patch(JSONObject().put("automations", JSONArray(updated))) },
        notice = notice,
    )
    // A new rule is seeded with the first lane's id, or null when the project has no lanes.
    PrimaryButton(tr("Regla", "Rule"), "add", { edit(newRule(stages.firstOrNull()?.text("id"))) }, Modifier.padding(16.dp), 48)
}

@Composable
internal fun TaskProjectRuleEditor(
    project: TaskProject,
    tasks: List<TaskItem>,
    draft: String,
    change: (String) -> Unit,
    close: () -> Unit,
    notice: (String) -> Unit,
    patch: (JSONObject) -> Unit,
) {
    val english = LocalConfiguration.current.locales[0].language != "es"
    val settings = JSONObject(project.configJson)
    val stages = projectRuleStages(settings, english)
    // Only this project's tasks feed the simulation count.
    val preview = tasks.filter { it.projectId == project.id }
    val record = projectRuleRecord(project, stages)
    val rule = JSONObject(draft)
    RuleEditor(
        scope = RuleScope.Project,
        draft = draft,
        change = change,
        stages = stages,
        records = emptyList(),
        errors = ruleErrors(record, rule, RuleScope.Project),
        simulate = { projectRuleMatches(preview, stages, it) },
        close = close,
        notice = notice,
    ) { saved ->
        val automations = settings.optJSONArray("automations")
        // The stored automations are read again when the editor saves, and withRule merges the
        // saved rule into that list before patch runs and the editor closes.
        val current = automations?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()
        patch(JSONObject().put("automations", JSONArray(current.withRule(saved))))
        close()
    }
}

fun projectRuleStages(config: JSONObject, english: Boolean): List<JSONObject> {
    val stageConfig = config.optJSONArray("stageConfig")
    val configured = stageConfig?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } } ?: emptyList()
    // Only enabled stage entries are kept, sorted by "order", with "inbox" shown as the "today"
    // lane. If stageConfig exists but nothing is enabled, no lanes result. Without stageConfig,
    // the lanes default to today, active and completed with blank labels.
    val ordered = if (configured.isNotEmpty()) {
        configured.filter { it.optBoolean("enabled") }
            .sortedBy { it.optInt("order") }
            .map { (if (it.optString("status") == "inbox") "today" else it.optString("status")) to it.optString("label") }
    } else listOf("today", "active", "completed").map { it to "" }
    // The first entry wins for duplicate lanes, for example when "inbox" and "today" both become
    // "today". A blank label falls back to localized status text.
    return ordered.distinctBy { (lane, _) -> lane }.map { (lane, raw) ->
        val text = if (lane == "today") TT.ToDo else statusText(lane)
        JSONObject().put(
            "id",
            lane,
        ).put(
            "name",
            raw.ifBlank { tr(english, text.es, text.en) },
        )
    }
}

fun projectRuleRecord(project: TaskProject, stages: List<JSONObject>): FlowRecord {
    val config = JSONObject().put("stages", JSONArray(stages))
    return FlowRecord(project.id, "taskProject", config.toString())
}

// Waiting and blocked tasks fall back to the active lane unless the project has a lane of their own.
fun projectLaneOf(status: String, lanes: Set<String>): String {
    // This matches projectRuleStages, which also renames "inbox" to "today".
    if (status == "inbox") return "today"
    // For example, "blocked" with lanes {today, active} gives "active", but gives "blocked" when
    // that lane exists.
    return if (status in setOf("waiting", "blocked") && status !in lanes) "active" else status
}

fun projectRuleMatches(tasks: List<TaskItem>, stages: List<JSONObject>, trigger: JSONObject): Int {
    val configured = stages.map { it.text("id") }.toSet()
    val stageIds = trigger.optJSONArray("stageIds")
    val selected = (stageIds?.let { array -> (0 until array.length()).map { array.getString(it) } } ?: emptyList()).toSet()
    val active = tasks.filterNot { it.archived }
    // "stage_entered" counts tasks whose lane is among the trigger's stageIds, so empty stageIds
    // gives 0. Any other trigger type counts every non-archived task.
    return when (trigger.text("type")) {
        "stage_entered" -> active.count { projectLaneOf(it.status, configured) in selected }
        else -> active.size
    }
}
