/*
 * Turns structured server errors and a few fixed Spanish server strings into text localized on the
 * device. A ConvexClient.ConvexException carries a JSONObject whose "code" is looked up in CODES
 * and whose optional "params" fill `{key}` placeholders in the string resource. The Throwable
 * entry points walk up the cause chain to find that exception. stored turns it into a short JSON
 * string for saving, and storedText localizes that string later, so a saved error shows in
 * whatever language is active at display time. Every lookup needs a Context, taken from
 * CodeText.context() by default; without one the methods return null or the original input.
 */
package com.alrerix.android.i18n

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.net.ConvexClient
import org.json.JSONObject

/**
 * Mapea los códigos de error de Convex a texto localizado en el dispositivo mediante los
 * recursos `values-*`.
 *
 * Los nombres de reglas por defecto y los motivos de configuración que llegan en español
 * también se localizan aquí cuando coinciden con su texto original.
 */
object ServerErrors {

    /** Código → recurso string. `{clave}` dentro del valor se sustituye por el parámetro `params`. */
    private val CODES: Map<String, Int> = buildMap {
        // Keys must equal the server's code string exactly. stored refuses any code that is not a
        // key here, so a new server code needs an entry here before it can be saved or shown
        // localized. Several codes reuse resources from other screens, such as the crm_local_* and
        // crm_validation_* strings.
        put("CRM_FIELD_REQUIRED", R.string.crm_validation_required_missing)
        put("CRM_VALUE_NOT_IN_CATALOG", R.string.crm_validation_not_in_catalog)
        put("CRM_STAGE_MISSING", R.string.crm_local_stage_missing)
        put("CRM_TARGET_FLOW_MISSING", R.string.crm_local_target_flow_missing)
        put("CRM_FLOW_REQUIRED", R.string.crm_local_choose_flow)
        put("CRM_IMPORT_FLOW_REQUIRED", R.string.crm_local_import_choose_flow)
        put("CRM_REVENUE_NOT_FINITE", R.string.server_error_crm_revenue_not_finite)
        put("CRM_FLOW_NAME_REQUIRED", R.string.server_error_crm_flow_name_required)
        put("CRM_FLOW_NAME_TOO_LONG", R.string.server_error_crm_flow_name_too_long)
        put("CRM_CARD_NAME_REQUIRED", R.string.server_error_crm_card_name_required)
        put("CRM_CARD_NAME_TOO_LONG", R.string.server_error_crm_card_name_too_long)
        put("CRM_CARD_TAGS_LIMIT", R.string.server_error_crm_card_tags_limit)
        put("CRM_TAG_TOO_LONG", R.string.server_error_crm_tag_too_long)
        put("CRM_CARD_FIELDS_LIMIT", R.string.server_error_crm_card_fields_limit)
        put("CRM_FLOW_FIELDS_LIMIT", R.string.server_error_crm_flow_fields_limit)
        put("CRM_FIELD_KEY_EMPTY", R.string.server_error_crm_field_key_empty)
        put("CRM_FIELD_KEY_TOO_LONG", R.string.server_error_crm_field_key_too_long)
        put("CRM_FIELD_DUPLICATE", R.string.server_error_crm_field_duplicate)
        put("CRM_FIELD_VALUE_TOO_LONG", R.string.server_error_crm_field_value_too_long)
        put("CRM_FIELD_TITLE_REQUIRED", R.string.server_error_crm_field_title_required)
        put("CRM_FIELD_TITLE_TOO_LONG", R.string.server_error_crm_field_title_too_long)
        put("CRM_FIELD_TYPE_UNSUPPORTED", R.string.server_error_crm_field_type_unsupported)
        put("CRM_FIELD_ORDER_INVALID", R.string.server_error_crm_field_order_invalid)
        put("CRM_FIELD_OPTIONS_LIMIT", R.string.server_error_crm_field_options_limit)
        put("CRM_FIELD_OPTION_EMPTY", R.string.server_error_crm_field_option_empty)
        put("CRM_FIELD_OPTION_TOO_LONG", R.string.server_error_crm_field_option_too_long)
        put("CRM_FIELD_OPTION_DUPLICATE", R.string.server_error_crm_field_option_duplicate)
        put("CRM_PROGRESS_RANGE", R.string.server_error_crm_progress_range)
        put("CRM_RULES_SAME_NEXT_STEP", R.string.server_error_crm_rules_same_next_step)
        put("CRM_AUTOMATION_ACTION_RETIRED", R.string.server_error_crm_automation_action_retired)
        put("CRM_STAGES_LIMIT", R.string.server_error_crm_stages_limit)
        put("CRM_AUTOMATION_RUN_MISSING", R.string.server_error_crm_automation_run_missing)
        put("CRM_AUTOMATION_RETRY_INACTIVE", R.string.server_error_crm_automation_retry_inactive)
        put("CRM_AUTOMATION_RETRY_PAUSED", R.string.server_error_crm_automation_retry_paused)
        put("CRM_AUTOMATION_SCHEDULE_CHANGED", R.string.server_error_crm_automation_schedule_changed)
        put("CRM_TIMEZONE_INVALID", R.string.server_error_crm_timezone_invalid)
        put("CRM_FLOW_IN_TRASH", R.string.server_error_crm_flow_in_trash)
        put("CRM_AUTOMATION_PROPOSAL_STALE", R.string.server_error_crm_automation_proposal_stale)
        put("CRM_AUTOMATION_PROPOSAL_CHANGED", R.string.server_error_crm_automation_proposal_changed)
        put("CRM_AUTOMATION_NEEDS_SETUP", R.string.server_error_crm_automation_needs_setup)
        put("CRM_TARGET_STAGE_MISSING", R.string.server_error_crm_target_stage_missing)
        put("CRM_REVIEWED_STAGE_MISSING", R.string.server_error_crm_reviewed_stage_missing)
        put("CRM_TARGET_FLOW_NO_STAGE", R.string.server_error_crm_target_flow_no_stage)
        put("CRM_IMPORT_BATCH_SIZE", R.string.server_error_crm_import_batch_size)
        put("CRM_CARD_POSITION_INVALID", R.string.server_error_crm_card_position_invalid)
        put("CRM_NEXT_STEP_INVALID", R.string.server_error_crm_next_step_invalid)
        put("CRM_CARD_NEEDS_FLOW", R.string.server_error_crm_card_needs_flow)
        put("TASK_NOT_COMPLETABLE", R.string.server_error_task_not_completable)
        put("TASK_MOVE_FROM_FLOW", R.string.server_error_task_move_from_flow)
        put("TASK_NOT_FOUND", R.string.server_error_task_not_found)
        put("TASK_ARCHIVED", R.string.server_error_task_archived)
        put("TASK_COMPLETED", R.string.server_error_task_completed)
        put("PROPERTY_FIELD_CHANGED", R.string.server_error_property_field_changed)
        put("PROPERTY_TEMPLATE_CHANGED", R.string.server_error_property_template_changed)
        put("PROPERTY_FIELD_IN_TRASH", R.string.server_error_property_field_in_trash)
        put("PROPERTY_KEY_TAKEN", R.string.server_error_property_key_taken)
        put("PROPERTY_FIELD_UNAVAILABLE", R.string.server_error_property_field_unavailable)
        put("PROPERTY_TAGS_UNKNOWN", R.string.server_error_property_tags_unknown)
        put("PROPERTY_TAG_UNAVAILABLE", R.string.server_error_property_tag_unavailable)
        put("PROPERTY_VIEWS_LIMIT", R.string.server_error_property_views_limit)
        put("PROPERTY_VIEW_UNAVAILABLE", R.string.server_error_property_view_unavailable)
        put("AUTOMATION_PROJECT_UNSUPPORTED", R.string.server_error_automation_project_unsupported)
        put("AUTOMATION_NEEDS_SETUP", R.string.server_error_automation_needs_setup)
        put("AUTOMATION_STAGE_MISSING", R.string.server_error_automation_stage_missing)
        put("AUTOMATION_TRIGGER_STAGE", R.string.server_error_automation_trigger_stage)
        put("AUTOMATION_RELATED_TITLE", R.string.server_error_automation_related_title)
        put("AUTOMATION_REPEAT_NEXT_STEP", R.string.server_error_automation_repeat_next_step)
        put("AUTOMATION_TASK_TITLE", R.string.server_error_automation_task_title)
        put("AUTOMATION_DUE_DAYS_RANGE", R.string.server_error_automation_due_days_range)
        put("AUTOMATION_REPEAT_DAYS", R.string.server_error_automation_repeat_days)
        put("AUTOMATION_NUMERIC_FIELD", R.string.server_error_automation_numeric_field)
        put("AUTOMATION_DATE_FIELD", R.string.server_error_automation_date_field)
        put("AUTOMATION_DURATION", R.string.server_error_automation_duration)
        put("AUTOMATION_BLOCKED_STAGE", R.string.server_error_automation_blocked_stage)
        // These two codes share their resources with SETUP_REASONS entries, so the message is the
        // same whether the server sends the code or the Spanish reason sentence.
        put("AUTOMATION_URGENT_FIELD", R.string.crm_automation_error_urgent_field)
        put("AUTOMATION_CRITICAL_FIELD", R.string.crm_automation_error_critical_field)
        put("FLOW_FOLDER_LOCKED", R.string.mirror_folder_owner)
        put("FLOW_PROJECT_LOCKED", R.string.mirror_project_owner)
        put("FLOW_PROJECT_CARD_TASKS_ONLY", R.string.mirror_project_card_tasks_only)
        put("FLOW_OWNS_ARCHIVE", R.string.mirror_owns_archive)
    }

    /** Reglas por defecto: identificador de la regla → par (nombre original en español, recurso). */
    private val PRESET_RULES: Map<String, Pair<String, Int>> = mapOf(
        "ventas.closed_won" to ("Registrar oportunidad ganada" to R.string.server_text_rule_ventas_closed_won),
        "ventas.inactivity_followup" to ("Seguimiento por inactividad" to R.string.server_text_rule_ventas_inactivity_followup),
        "metas.deadline_risk" to ("Alerta de plazo" to R.string.server_text_rule_metas_deadline_risk),
        "metas.progress_100" to ("Cerrar al 100%" to R.string.server_text_rule_metas_progress100),
        "proyectos.deadline_urgent" to ("Alerta de entrega" to R.string.server_text_rule_proyectos_deadline_urgent),
        "resolucion.blocked_48h" to ("Alerta de bloqueo" to R.string.server_text_rule_resolucion_blocked48h),
        "resolucion.resolved_duration" to ("Registrar tiempo de resolución" to R.string.server_text_rule_resolucion_resolved_duration),
        "ciclo.complete_schedule_next" to ("Programar siguiente" to R.string.server_text_rule_ciclo_complete_schedule_next),
        "ciclo.due_now" to ("Aviso de vencimiento" to R.string.server_text_rule_ciclo_due_now),
        "ciclo.overdue_risk" to ("Marcar en riesgo" to R.string.server_text_rule_ciclo_overdue_risk),
    )

    /**
     * Keys are whole Spanish sentences matched exactly, including accents and the final period.
     * Any change in the server's wording makes setupReason return the raw sentence. Several values
     * reuse CODES resources; for example, the Tareas sentence and AUTOMATION_PROJECT_UNSUPPORTED
     * show the same string.
     */
    private val SETUP_REASONS: Map<String, Int> = mapOf(
        "Esta regla no está disponible en proyectos de Tareas." to R.string.server_error_automation_project_unsupported,
        "Falta decidir si En riesgo es una etapa o un campo." to R.string.server_text_setup_at_risk_undecided,
        "Falta definir cómo se representa Urgente." to R.string.server_text_setup_urgent_undefined,
        "Falta definir el trigger de bloqueo." to R.string.server_text_setup_blocked_undefined,
        "Falta una zona horaria IANA válida." to R.string.server_text_setup_timezone,
        "Falta una etapa requerida por esta regla." to R.string.server_error_automation_stage_missing,
        "Desactivada por el usuario." to R.string.crm_automation_disabled_by_user,
        "Esta acción ya no forma parte de las automatizaciones de Flujos." to R.string.server_error_crm_automation_action_retired,
        "Falta el campo cf_prioridad con la opción Urgente." to R.string.crm_automation_error_urgent_field,
        "Falta el campo cf_severidad con la opción Crítica." to R.string.crm_automation_error_critical_field,
    )

    /** Texto localizado para un código del servidor, o null si no es un código conocido. */
    fun text(code: String?, params: JSONObject? = null, context: Context? = CodeText.context()): String? {
        // A null or unknown code finds no entry and returns null at once. This lets callers such
        // as message fall back to their own text.
        val id = CODES[code] ?: return null
        // With no Context there is no resource to read, so the result is null rather than the bare
        // code.
        val pattern = context?.resources?.getString(id) ?: return null
        // Each `{word}` placeholder is replaced only when params holds a String or Number under
        // that key. A missing key, null params, a boolean, a nested object or JSONObject.NULL
        // leaves the literal placeholder in place. For example, a pattern such as "max {n}" with
        // params {"n": 20} gives "max 20", while {"n": true} stays "max {n}".
        return Regex("\\{(\\w+)\\}").replace(pattern) { m ->
            when (val value = params?.opt(m.groupValues[1])) {
                is String, is Number -> value.toString()
                else -> m.value
            }
        }
    }

    /**
     * Recorre la cadena de causas (hasta 5 niveles) buscando el error de Convex y localiza su
     * código. Si no hay código conocido devuelve null.
     */
    fun text(e: Throwable?, context: Context? = CodeText.context()): String? {
        var cur = e
        // Five passes examine e and at most four of its causes. A ConvexException nested deeper
        // than that is not found, and the method returns null.
        repeat(5) {
            // Only a ConvexException whose data is a JSONObject counts. Any other exception, or
            // data of another type, moves the walk on to the next cause.
            val data = (cur as? ConvexClient.ConvexException)?.data as? JSONObject
            if (data != null) {
                // The first match ends the walk even if its code is unknown. optString gives ""
                // for a missing code, and takeIf turns that blank into null, so text returns null.
                return text(data.optString("code").takeIf { it.isNotBlank() }, data.optJSONObject("params"), context)
            }
            // Reaching the end of the cause chain returns null straight away.
            cur = cur?.cause ?: return null
        }
        return null
    }

    /** Localiza el cuerpo del error; sin código conocido cae al mensaje técnico. */
    fun message(e: Throwable, context: Context? = CodeText.context()): String? =
        text(e, context) ?: e.message

    /**
     * Forma tipada `{"code", "params"}` para persistir un error: solo se genera para códigos
     * conocidos y si no supera los 300 caracteres.
     */
    fun stored(e: Throwable?): String? {
        var cur = e
        repeat(5) {
            val data = (cur as? ConvexClient.ConvexException)?.data as? JSONObject
            if (data != null) {
                // A missing or unknown code returns null right here instead of looking at deeper
                // causes. This keeps storedText from saving a code it could never localize.
                val code = data.optString("code").takeIf { it in CODES } ?: return null
                val value = JSONObject().put("code", code)
                // params is copied whole, whatever it contains. text later uses only its String
                // and Number values.
                data.optJSONObject("params")?.let { value.put("params", it) }
                // code is inserted before params, and storedText recognises saved values by the
                // prefix {"code".
                val text = value.toString()
                // An over-long result is dropped entirely, not cut short. A known code with a
                // 400-character params object gives null.
                return text.takeIf { it.length <= 300 }
            }
            cur = cur?.cause ?: return null
        }
        return null
    }

    /** Localiza una forma tipada persistida; devuelve null si el valor no lo es. */
    fun storedText(value: String?, context: Context? = CodeText.context()): String? {
        // The cheap prefix check rejects plain messages without parsing them. For example,
        // "Network error" returns null, so the caller can show it as it is.
        if (value == null || !value.startsWith("{\"code\"")) return null
        // A value that has the prefix but is malformed JSON yields null instead of throwing.
        val data = runCatching { JSONObject(value) }.getOrNull() ?: return null
        // A saved code that is no longer in CODES localizes to null.
        return text(data.optString("code"), data.optJSONObject("params"), context)
    }

    /**
     * Traduce el nombre de una regla por defecto conocida. La comparación usa la cadena
     * original del servidor para no alterar reglas personalizadas ni un nombre editado por
     * el usuario.
     */
    fun ruleName(id: String, name: String, context: Context? = CodeText.context()): String {
        // An id that is not a preset rule, such as a custom rule, keeps the server name unchanged.
        val (expected, resourceId) = PRESET_RULES[id] ?: return name
        // A preset that the user renamed no longer matches its original and is left alone. For
        // example, id "metas.progress_100" with name "Cerrar al 100%" is translated, but "Cerrar
        // al 90%" is returned as is.
        if (name != expected || context == null) return name
        // If resources are unavailable, the original name is kept, so this method never returns
        // null.
        return context.resources?.getString(resourceId) ?: name
    }

    /** Localiza un motivo estable de configuración; un texto legado desconocido se preserva. */
    fun setupReason(reason: String, context: Context? = CodeText.context()): String {
        // A reason sentence that is not listed comes back unchanged rather than being dropped.
        val resourceId = SETUP_REASONS[reason] ?: return reason
        // Without a Context the Spanish reason is returned, so the caller always has text to
        // display.
        return context?.resources?.getString(resourceId) ?: reason
    }
}
