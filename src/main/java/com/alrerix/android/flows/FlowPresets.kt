/*
 * Builds the default JSON field definitions for each preset flow type and reads typed values out
 * of a FlowRecord. Keys starting with "cf_" are custom fields kept as key/value objects in the
 * record's customFields list, while other keys are read directly from the record. fieldNumber and
 * timestamp build on these lookups and return zero instead of failing on bad input.
 */
package com.alrerix.android.flows

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * Marks the field as system and enabled, and writes an options array only when options are given,
 * so a select such as cf_cliente has no options key.
 */
private fun presetField(
    key: String,
    es: String,
    en: String,
    type: String,
    options: List<String> = emptyList(),
) = JSONObject()
    .put("key", key)
    .put("label", tr(es, en))
    .put("type", type)
    .put("system", true)
    .put("enabled", true)
    .apply { if (options.isNotEmpty()) put("options", JSONArray(options)) }

// Campos predefinidos por tipo de flujo; cada uno recibe su posición en "order".
fun presetFields(preset: String): List<JSONObject> = when (preset) {
    "ventas" -> listOf(
        "probability",
        "expectedRevenue",
        "revenueKind",
        "expectedCloseDate",
        "source",
        "tags",
        "phone",
        "email",
        "country",
        "address",
        "lostReason"
    ).map { JSONObject().put("key", it).put("enabled", true) }
    "proyectos" -> listOf(
        presetField("cf_cliente", "Cliente", "Client", "select"),
        presetField("cf_formato", "Formato", "Format", "select"),
        presetField("cf_entrega", "Entrega", "Delivery", "date"),
        presetField("cf_prioridad", "Prioridad", "Priority", "select", listOf("Baja", "Media", "Alta", "Urgente"))
    )
    "resolucion" -> listOf(
        presetField("cf_prioridad", "Prioridad", "Priority", "select", listOf("Baja", "Media", "Alta", "Urgente")),
        presetField("cf_severidad", "Severidad", "Severity", "select", listOf("Menor", "Moderada", "Mayor", "Crítica")),
        presetField("cf_responsable", "Responsable", "Owner", "person"),
        presetField("cf_fecha_limite", "Fecha límite", "Deadline", "date")
    )
    "ciclo" -> listOf(
        presetField("cf_frecuencia", "Frecuencia", "Frequency", "select", listOf("Diaria", "Semanal", "Mensual", "Semestral", "Anual")),
        presetField("cf_proxima_fecha", "Próxima fecha", "Next date", "date"),
        presetField("cf_racha", "Racha", "Streak", "number"),
        presetField("cf_ultima_vez", "Última vez", "Last time", "date")
    )
    "metas" -> listOf(
        presetField("cf_progreso", "Progreso", "Progress", "percent"),
        presetField("cf_fecha_objetivo", "Fecha objetivo", "Target date", "date"),
        presetField("cf_hitos", "Hitos", "Milestones", "checklist"),
        presetField("cf_riesgo", "Riesgo", "Risk", "select", listOf("Bajo", "Medio", "Alto"))
    )
    else -> emptyList()
}.mapIndexed { index, json -> json.put("order", index) }

fun FlowRecord.fieldValue(key: String): String =
    if (key.startsWith("cf_")) {
        // If several entries share the key, the first one wins, and a missing entry gives an empty
        // string.
        list("customFields").firstOrNull { it.text("key") == key }?.text("value").orEmpty()
    } else {
        text(key)
    }

/**
 * Unparsable, NaN and infinite values all become 0.0: "abc" and "Infinity" both give 0.0, while
 * "12.5" gives 12.5.
 */
fun FlowRecord.fieldNumber(key: String): Double =
    fieldValue(key).toDoubleOrNull()?.takeIf { it.isFinite() } ?: 0.0

/**
 * The receiver is an item and flow is its flow definition; this is true only when a stage in flow
 * has the item's stage id and kind "won".
 */
fun FlowRecord.isWon(flow: FlowRecord): Boolean =
    flow.list("stages").any { it.text("id") == text("stage") && it.text("kind") == "won" }

/**
 * Tries three formats in order: epoch milliseconds, an ISO instant, then the first ten characters
 * as a calendar date at midnight in the system zone; anything else gives 0.
 */
fun FlowRecord.timestamp(key: String): Long {
    val raw = text(key)
    raw.toLongOrNull()?.let { return it }
    return try {
        Instant.parse(raw).toEpochMilli()
    } catch (e: DateTimeException) {
        try {
            LocalDate.parse(raw.take(10)).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (e: DateTimeException) {
            0L
        }
    }
}
