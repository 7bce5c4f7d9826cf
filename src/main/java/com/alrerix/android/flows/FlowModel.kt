/*
 * Holds the shared model for flows: two-language text picking, helpers that read lead, task and
 * link records, the stage presets, the rule trigger and action catalogs, rule validation and the
 * text that describes a rule run. Stage objects get ids from stageId, and flowStageLabel turns
 * those ids back into translated labels. Rules start from newRule, are checked by ruleErrors, are
 * normalised by finishedRule and are merged into a list by withRule. ruleRunText later reads a
 * rule against a flow's stages to describe what ran. The catalogs are lists of pairs, so lookups
 * use toMap and the order of entries is kept.
 */
package com.alrerix.android.flows

import com.alrerix.android.i18n.CodeText
import java.text.Normalizer
import java.time.DateTimeException
import java.time.ZoneId
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Picks the Spanish or English text for the device language. */
internal fun tr(es: String, en: String, vararg args: Any?): String =
    CodeText.pick(Locale.getDefault().language, es, en, arrayOf(*args))

/** Like [tr], but only offers the English side when [english] is set; otherwise fills the Spanish text. */
internal fun tr(english: Boolean, es: String, en: String, vararg args: Any?): String =
    if (english) {
        // If the device language is Spanish, English is forced. Any other device language is
        // passed through unchanged, so CodeText.pick still decides between the two texts.
        CodeText.pick(Locale.getDefault().language.takeUnless { it == "es" } ?: "en", es, en, arrayOf(*args))
    } else {
        // With english false, the Spanish template is always used, whatever the device language.
        CodeText.fill(es, arrayOf(*args))
    }

/**
 * `&&` binds tighter than `||`, so any record of type "task" qualifies on its own. An "activity"
 * qualifies only if it has a task source, a non-blank taskId, or an `_id` starting with "task-".
 */
internal fun FlowRecord.isLeadTask(): Boolean =
    type == "task" || type == "activity" &&
        (text("source") == "task" || text("taskId").isNotBlank() || text("_id", id).startsWith("task-"))

/**
 * For lead tasks the reference is taskId, and an empty taskId falls back to the `_id` lookup.
 * Every other record uses the `_id` lookup directly.
 */
internal val FlowRecord.activityRef: String
    get() = if (isLeadTask()) text("taskId").ifBlank { text("_id", id) } else text("_id", id)

/** True when this record is a link whose lead side points at [card]. */
internal fun FlowRecord.linksCard(card: FlowRecord): Boolean {
    // The card can be matched by either of its identifiers, so a link that stores the plain id or
    // the `_id` form counts as the same card.
    val ids = setOf(card.id, card.text("_id"))
    return type == "link" &&
        (text("aType") == "lead" && text("aId") in ids || text("bType") == "lead" && text("bId") in ids)
}

/** The id of the lead on the other end of this link, or null. */
internal fun FlowRecord.otherCardId(card: FlowRecord): String? {
    if (!linksCard(card)) return null
    // The side whose id matches the card is taken as the card's own side. The opposite id is
    // returned only if that side is typed "lead"; otherwise the result is null.
    return if (text("aId") in setOf(card.id, card.text("_id"))) {
        text("bId").takeIf { text("bType") == "lead" }
    } else {
        text("aId").takeIf { text("aType") == "lead" }
    }
}

/**
 * Stages are "open" with no role unless told otherwise. Only the won, lost and special-role stages
 * in flowPresets pass these arguments.
 */
private fun newPresetStage(es: String, en: String, probability: Int, kind: String = "open", role: String = "") =
    FlowPresetStage(es, en, probability, kind, role)

/**
 * The blank preset has an empty id. A flow whose presetId is empty therefore matches it in
 * stageRole. Each stage carries its own probability, so in the cycle preset "Hecho" is won at 60
 * while "En riesgo" sits at 100.
 */
internal val flowPresets = listOf(
    FlowPreset("ventas", "Ventas", "Sales", "handshake", "cierre", listOf(
        newPresetStage("Nuevo", "New", 10), newPresetStage("Contactado", "Contacted", 40),
        newPresetStage("Propuesta", "Proposal", 60), newPresetStage("Negociación", "Negotiation", 80),
        newPresetStage("Ganado", "Won", 100, "won"), newPresetStage("Perdido", "Lost", 0, "lost"),
    ), "Leads, valor y cierre", "Leads, value and closing"),
    FlowPreset("metas", "Metas", "Goals", "flag", "progreso", listOf(
        newPresetStage("Idea", "Idea", 10), newPresetStage("Planificada", "Planned", 40),
        newPresetStage("En progreso", "In progress", 60), newPresetStage("En riesgo", "At risk", 80, role = "risk"),
        newPresetStage("Lograda", "Achieved", 100, "won"),
    ), "Avance, riesgo y plazo", "Progress, risk and deadline"),
    FlowPreset("proyectos", "Proyectos", "Projects", "rocket_launch", "estado", listOf(
        newPresetStage("Brief", "Brief", 10), newPresetStage("Borrador", "Draft", 40),
        newPresetStage("Producción", "Production", 60), newPresetStage("Revisión", "Review", 80, role = "review"),
        newPresetStage("Publicado", "Published", 100, "won"),
    ), "Producción y entregas", "Production and deliveries"),
    FlowPreset("resolucion", "Resolución", "Resolution", "support_agent", "estado", listOf(
        newPresetStage("Recibido", "Received", 10), newPresetStage("Diagnóstico", "Diagnosis", 40),
        newPresetStage("En proceso", "In progress", 60), newPresetStage("Esperando", "Waiting", 80, role = "waiting"),
        newPresetStage("Resuelto", "Resolved", 100, "won"),
    ), "Tickets y bloqueos", "Tickets and blockers"),
    FlowPreset("ciclo", "Ciclo", "Cycle", "autorenew", "estado", listOf(
        newPresetStage("Programado", "Scheduled", 10), newPresetStage("Toca ahora", "Due now", 40),
        newPresetStage("Hecho", "Done", 60, "won"), newPresetStage("Reprogramado", "Rescheduled", 80),
        newPresetStage("En riesgo", "At risk", 100, role = "risk"),
    ), "Algo que se repite", "Something recurring"),
    FlowPreset("", "En blanco", "Blank", "dashboard_customize", "estado", listOf(
        newPresetStage("Por hacer", "To do", 10), newPresetStage("En curso", "In progress", 40),
        newPresetStage("Hecho", "Done", 60, "won"),
    ), "Tú defines todo", "Define everything"),
)

/** Role of [stage] in the flow's preset, or an empty string. */
internal fun stageRole(flow: FlowRecord, stage: String): String =
    flowPresets.find { it.id == flow.text("presetId") }?.stages?.find { stage in it.ids }?.role ?: ""

/** Stable id from a stage name: accents stripped, lowercased, other characters collapsed to '_', at most 32 chars. */
internal fun stageId(name: String): String =
    Normalizer.normalize(name, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), "_").trim('_').take(32)

/**
 * Maps a canonical stage key to its (Spanish, English) seeded names, for translation in
 * flowStageLabel.
 */
private val seededStages = mapOf(
    "lead" to ("Lead" to "Lead"), "contacted" to ("Contactado" to "Contacted"),
    "proposal" to ("Propuesta" to "Proposal"), "won" to ("Ganado" to "Won"),
    "contracted" to ("Contratado" to "Contracted"), "lost" to ("Perdido" to "Lost"),
    "quoted" to ("Cotizado" to "Quoted"), "negotiation" to ("Negociación" to "Negotiation"),
    "closed" to ("Cerrado" to "Closed"),
)
/**
 * Maps the Spanish ids that stageId produces onto the canonical keys. For example, "Negociación"
 * becomes "negociacion", which maps to "negotiation".
 */
private val seededStageIds = mapOf(
    "contactado" to "contacted", "propuesta" to "proposal", "ganado" to "won",
    "contratado" to "contracted", "perdido" to "lost", "cotizado" to "quoted",
    "negociacion" to "negotiation", "cerrado" to "closed",
)

/**
 * Human label for a stage id. Seeded stages that still carry their seeded name
 * render translated; any other stage renders its name.
 */
internal fun flowStageLabel(id: String, name: String): String {
    // Ids already canonical, such as "won", skip this mapping because the lookup falls back to the
    // id itself.
    val key = seededStageIds[id] ?: id
    val seeded = seededStages[key]
    // The label is translated only if the name still equals one of the seeded texts. For id
    // "ganado" with name "Ganado", the key is "won" and the label comes from tr("Ganado", "Won").
    // A stage renamed to "Ganado ✓" keeps that name verbatim.
    if (seeded != null && (name == seeded.first || name == seeded.second)) {
        return tr(seeded.first, seeded.second)
    }
    return name
}

/**
 * Reads a stored stage JSON object's id and name and passes them through flowStageLabel.
 */
internal val JSONObject.stageLabel: String get() = flowStageLabel(text("id"), text("name"))

/** The stage's label for callers that pass the stage object. */
internal fun stageLabel(stage: JSONObject): String = stage.stageLabel

/**
 * Builds a stage from a preset stage, taking its id from stageId of the name; "En progreso" gives
 * "en_progreso". Kind and probability come from the preset, and the tone is always "primary".
 */
internal fun stage(preset: FlowPresetStage) = JSONObject()
    .put("id", stageId(preset.name)).put("name", preset.name).put("kind", preset.kind)
    .put("probability", preset.probability).put("tone", "primary")

/**
 * A stage created by name alone is always open, at probability 10, with tone "primary".
 */
@Throws(JSONException::class)
internal fun stage(name: String) = JSONObject()
    .put("id", stageId(name)).put("name", name).put("kind", "open")
    .put("probability", 10).put("tone", "primary")

/**
 * Pairs a trigger type stored in rules with its (Spanish, English) label. ruleErrors accepts only
 * these keys for flow-scope rules.
 */
internal val ruleTriggers = listOf(
    "entity_created" to ("Se crea" to "Created"),
    "stage_entered" to ("Entra a etapa" to "Enters stage"),
    "next_step_completed" to ("Completa actividad" to "Completes activity"),
    "inactivity" to ("Sin actividad" to "Inactive"),
    "field_crossed_number" to ("Cruza un valor" to "Crosses value"),
    "date_offset" to ("Fecha" to "Date"),
    "blocked_duration" to ("Bloqueada" to "Blocked"),
)
/**
 * The flow-scope action catalog, keyed the same way as the triggers.
 */
internal val ruleActions = listOf(
    "create_task" to ("Crear tarea" to "Create task"),
    "create_related_card" to ("Tarjeta relacionada" to "Related card"),
    "repeat_task" to ("Repetir tarea" to "Repeat task"),
    "assign_owner" to ("Asignar" to "Assign"),
    "move_stage" to ("Mover etapa" to "Move stage"),
    "record_won" to ("Registrar ganado" to "Record won"),
    "mark_urgent" to ("Urgente" to "Urgent"),
    "mark_critical" to ("Crítica" to "Critical"),
    "record_duration" to ("Registrar duración" to "Record duration"),
    "cycle_schedule_next" to ("Avanzar ciclo" to "Advance cycle"),
)
/**
 * Project scope permits only these two triggers, with their own wording.
 */
internal val projectRuleTriggers = listOf(
    "stage_entered" to ("Se entra a un estado" to "State is entered"),
    "entity_created" to ("Se crea una tarea en el proyecto" to "A task is created in the project"),
)
/**
 * The project-scope action subset. mark_urgent here skips the field check that ruleErrors applies
 * in flow scope.
 */
internal val projectRuleActions = listOf(
    "create_task" to ("Crear una tarea" to "Create a task"),
    "move_stage" to ("Mover de estado" to "Move state"),
    "mark_urgent" to ("Marcar como urgente" to "Mark urgent"),
)

/**
 * Any scope other than Project gets the full flow catalogs.
 */
internal fun triggersOf(scope: RuleScope) = if (scope == RuleScope.Project) projectRuleTriggers else ruleTriggers
internal fun actionsOf(scope: RuleScope) = if (scope == RuleScope.Project) projectRuleActions else ruleActions

/**
 * Each new rule gets a random UUID id and starts as stage_entered → create_task, due in 3 days. A
 * null stageId leaves stageIds empty. The name and title are empty, so ruleErrors reports them
 * until the user fills them in.
 */
internal fun newRule(stageId: String?): JSONObject = JSONObject()
    .put("id", UUID.randomUUID().toString()).put("name", "").put("when", "").put("then", "")
    .put("enabled", true).put("status", "active").put("source", "custom").put("version", 1)
    .put("trigger", JSONObject().put("type", "stage_entered").put("stageIds", JSONArray(listOfNotNull(stageId))))
    .put("action", JSONObject().put("type", "create_task").put("title", "").put("dueDays", 3))

/**
 * Copy of the rule marked as custom, with its status set from `enabled` and its
 * when/then texts rendered for the current language.
 */
internal fun finishedRule(rule: JSONObject, scope: RuleScope): JSONObject {
    // Every later step works on the copyJson result rather than on the rule that was passed in.
    val result = copyJson(rule)
    // An unknown or missing trigger or action type gives a null label. org.json's put with a null
    // value removes the "when" or "then" key.
    val trigger = triggersOf(scope).toMap()[result.optJSONObject("trigger")?.text("type").orEmpty()]
    val action = actionsOf(scope).toMap()[result.optJSONObject("action")?.text("type").orEmpty()]
    // A rule without "enabled" counts as enabled and becomes "active". setupReason is dropped from
    // the result.
    result.put("source", "custom")
        .put("status", if (result.optBoolean("enabled", true)) "active" else "disabled")
        .remove("setupReason")
    return result.put("when", trigger?.let { tr(it.first, it.second) })
        .put("then", action?.let { tr(it.first, it.second) })
}

/**
 * Upsert by id: the first rule with the same id is replaced in place, otherwise the rule is
 * appended. A new list is always returned.
 */
internal fun withRule(rules: List<JSONObject>, rule: JSONObject): List<JSONObject> {
    val index = rules.indexOfFirst { it.text("id") == rule.text("id") }
    return if (index < 0) rules + rule else rules.mapIndexed { idx, item -> if (idx == index) rule else item }
}

/** Validates a rule against the flow and returns the error messages. */
internal fun ruleErrors(flow: FlowRecord, rule: JSONObject, scope: RuleScope = RuleScope.Flow): List<String> {
    // Every check runs and adds its message, so all problems are reported together. An empty list
    // means the rule passes.
    val errors = mutableListOf<String>()
    val trigger = rule.optJSONObject("trigger") ?: JSONObject()
    val action = rule.optJSONObject("action") ?: JSONObject()
    val triggerType = trigger.text("type")
    val actionType = action.text("type")
    if (triggerType !in triggersOf(scope).map { it.first }) errors += tr("Elige un disparador", "Choose a trigger")
    if (actionType !in actionsOf(scope).map { it.first }) errors += tr("Elige una acción", "Choose an action")
    if (rule.text("name").isBlank()) errors += tr("Falta el nombre", "Name is required")
    // Stage references are checked against the ids of the flow's current stages.
    val stageIds = flow.list("stages").map { it.text("id") }
    // Source stages must be non-empty, and every listed id must still exist in the flow.
    if (triggerType in listOf("stage_entered", "blocked_duration") &&
        (trigger.array("stageIds").length() == 0 ||
            (0 until trigger.array("stageIds").length()).any { trigger.array("stageIds").getString(it) !in stageIds })
    ) errors += tr("Elige una etapa de origen", "Choose a source stage")
    // A missing target stageId reads as blank, so it fails unless some stage has a blank id.
    if (actionType in listOf("move_stage", "cycle_schedule_next") && action.text("stageId") !in stageIds) {
        errors += tr("Elige una etapa de destino", "Choose a target stage")
    }
    // create_related_card needs a title for the card it creates, just as create_task does for its
    // task.
    if (actionType in listOf("create_task", "create_related_card") && action.text("title").isBlank()) {
        errors += tr("Escribe el nombre de la tarea o tarjeta", "Enter a task or card title")
    }
    // These actions are accepted only with the next_step_completed trigger.
    if (actionType in listOf("repeat_task", "create_related_card") && triggerType != "next_step_completed") {
        errors += tr("Esta acción requiere completar el siguiente paso", "This action requires completing the next step")
    }
    // optInt gives 0 when dueDays is missing, which is rejected. A value of 2.5 truncates to 2 and
    // passes here, but the whole-number check below rejects it.
    if (actionType == "repeat_task" && action.optInt("dueDays") <= 0) {
        errors += tr("Indica dentro de cuántos días se repetirá", "Set the repeat interval")
    }
    if (action.has("dueDays")) {
        val days = action.optDouble("dueDays", Double.NaN)
        // dueDays must be a whole number from 0 to 3650 inclusive. A non-numeric value reads as
        // NaN and fails the finite check.
        if (!days.isFinite() || days % 1 != 0.0 || days !in 0.0..3650.0) {
            errors += tr("El plazo debe estar entre 0 y 3650 días", "Due days must be between 0 and 3650")
        }
    }
    // The day count must be present, finite and not negative. Zero is allowed.
    if (triggerType in listOf("inactivity", "blocked_duration") &&
        (!trigger.has("days") || !trigger.optDouble("days").isFinite() || trigger.optDouble("days") < 0)
    ) errors += tr("Indica una duración válida", "Set a valid duration")
    // Date and threshold triggers both read a named field, so fieldKey cannot be blank.
    if (triggerType in listOf("date_offset", "field_crossed_number") && trigger.text("fieldKey").isBlank()) {
        errors += tr("Elige un campo", "Choose a field")
    }
    if (triggerType == "field_crossed_number" && (!trigger.has("threshold") || !trigger.optDouble("threshold").isFinite())) {
        errors += tr("Indica un umbral numérico", "Set a numeric threshold")
    }
    if (triggerType == "date_offset" && (!trigger.has("offsetDays") || !trigger.optDouble("offsetDays").isFinite())) {
        errors += tr("Indica el desfase de fecha", "Set the date offset")
    }
    // Only time-based triggers need a zone. ZoneId.of throws DateTimeException for a blank or
    // unknown id, and that becomes the error.
    if (triggerType in listOf("date_offset", "inactivity", "blocked_duration")) {
        try {
            ZoneId.of(flow.text("timezone"))
        } catch (e: DateTimeException) {
            errors += tr("Falta una zona horaria válida en el flujo", "Flow needs a valid timezone")
        }
    }
    // assign_owner stores the owner in the action's "title".
    if (actionType == "assign_owner" && action.text("title").isBlank()) {
        errors += tr("Falta el responsable", "Owner is required")
    }
    // In flow scope, mark_urgent needs an enabled select field "cf_prioridad" that offers
    // "Urgente". mark_critical needs "cf_severidad" offering "Crítica". A field with no "enabled"
    // flag counts as enabled.
    if (scope == RuleScope.Flow && actionType in listOf("mark_urgent", "mark_critical")) {
        val hasOption = flow.list("fields").any { field ->
            field.text("key") == (if (actionType == "mark_urgent") "cf_prioridad" else "cf_severidad") &&
                field.text("type") == "select" && field.optBoolean("enabled", true) &&
                (0 until field.array("options").length()).any {
                    field.array("options").getString(it) ==
                        (if (actionType == "mark_urgent") "Urgente" else "Crítica")
                }
        }
        if (!hasOption) errors += tr(
            "Configura el campo de prioridad o severidad",
            "Configure the priority or severity field",
        )
    }
    return errors
}

/**
 * Every "{nombre}" placeholder is replaced with the card name; a template without one is returned
 * as it is.
 */
private fun fillRunText(name: String, template: String): String =
    template.replace("{nombre}", name)

/**
 * Without a rule, the saved template is filled with the card name. Otherwise the text is built
 * from the rule's trigger and action, with failures prefixed.
 */
internal fun ruleRunText(rule: JSONObject?, flow: FlowRecord?, cardName: String, failed: Boolean, saved: String): String {
    if (rule == null) return fillRunText(cardName, saved)
    val trigger = rule.optJSONObject("trigger") ?: JSONObject()
    val action = rule.optJSONObject("action") ?: JSONObject()
    val actionType = action.text("type")
    val stageIds = trigger.optJSONArray("stageIds")?.let { array ->
        (0 until array.length()).map { array.optString(it) }
    }.orEmpty()
    // Stage ids that the flow no longer has, or any id when flow is null, are simply left out.
    val stageNames = stageIds.mapNotNull { id -> flow?.list("stages")?.find { it.text("id") == id }?.stageLabel }
    // Only stage_entered with known stages gets the "Enters …" form. Other triggers use the flow
    // catalog label even for project rules.
    val whenText = if (trigger.text("type") == "stage_entered" && stageNames.isNotEmpty()) {
        tr("Entra a ", "Enters ") + stageNames.joinToString(", ")
    } else {
        ruleTriggers.toMap()[trigger.text("type")]?.let { tr(it.first, it.second) }
    }
    val thenBase = ruleActions.toMap()[actionType]?.let { tr(it.first, it.second) }
    val titled = action.text("title").takeIf { it.isNotBlank() }?.let { fillRunText(cardName, it) }
    // The action label and the quoted title are joined by a space. Either part may be absent.
    val then = listOfNotNull(thenBase, titled?.let { "«$it»" }).joinToString(" ")
    // Example: trigger stage_entered on "won", a flow stage named "Ganado", and action create_task
    // titled "Llamar a {nombre}" for card "Lead 7". With English chosen, this gives "Enters Won.
    // Create task «Llamar a Lead 7»".
    val stamped = listOfNotNull(whenText, then.takeIf { it.isNotBlank() }).joinToString(". ")
    // If no label or title applies, the rule name is used, or the saved text when the name is
    // blank. That text also has "{nombre}" filled in.
    val text = if (stamped.isBlank()) fillRunText(cardName, rule.text("name").ifBlank { saved }) else stamped
    return if (failed) tr("No se pudo: ", "Failed: ") + text else text
}
