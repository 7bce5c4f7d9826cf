/*
 * Reads a project's field schema from its config JSON, fills in missing system fields, and derives
 * keys for new custom fields. A task's custom values form a JSON array of key/value objects. They
 * are read and rewritten with case-insensitive key matching, and setting a value replaces every
 * entry with that key.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TaskItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/// Campos de sistema do schema de campos de projeto, com o rótulo de cada um.
internal val TASK_SYSTEM_FIELDS = listOf(
    "title" to TT.Title,
    "priority" to TT.Priority,
    "dueAt" to TT.Due,
    "assignee" to TT.Assignee,
)

internal val TASK_CUSTOM_FIELD_TYPES = listOf(
    "text" to TT.FieldText,
    "textarea" to TT.FieldLongText,
    "number" to TT.FieldNumber,
    "date" to TT.Date,
)

/// Campos do config do projeto, completados com os campos de sistema
/// ausentes e ordenados por `order`.
internal fun projectFields(configJson: String): List<JSONObject> {
    val raw = JSONObject(configJson).optJSONArray("fields")
    // When fields is absent, raw is null, the range is empty and requireNotNull never runs.
    val fields = (0 until (raw?.length() ?: 0)).map { requireNotNull(raw).getJSONObject(it) }.toMutableList()

    TASK_SYSTEM_FIELDS.forEachIndexed { index, (key) ->
        if (fields.none { it.optString("key") == key }) {
            // An added system field takes its index in TASK_SYSTEM_FIELDS as its order, and only
            // assignee starts disabled.
            fields.add(JSONObject().put("key", key).put("enabled", key != "assignee").put("order", index))
        }
    }

    // Fields without order sort as 0. sortedBy is stable, so ties keep config order and added
    // system fields come last.
    return fields.sortedBy { it.optInt("order") }
}

/// Campo de sistema (nativo). Campos marcados como `custom` retornam false.
internal fun isSystemField(field: JSONObject): Boolean {
    if (field.optBoolean("custom")) return false
    return TASK_SYSTEM_FIELDS.any { it.first == field.optString("key") }
}

/// Campos customizados habilitados de um `config` JSON. Aceita `null`;
/// config malformado lança exceção via `projectFields`.
internal fun customFieldDefs(configJson: String?): List<JSONObject> =
    configJson?.let { projectFields(it) }.orEmpty().filter { it.optBoolean("custom") && it.optBoolean("enabled", true) }

/// Deriva uma `key` a partir do rótulo escolhido: sem acentos, minúsculo,
/// separado por `_`, até 32 caracteres, prefixado com `cf_`. Se a chave já
/// estiver em uso, acrescenta `_2`, `_3`, ...
internal fun customFieldKey(label: String, taken: Collection<String>): String {
    val lower = label.trim().lowercase(Locale.ROOT)
    val normalized = java.text.Normalizer.normalize(lower, java.text.Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "")
    // " Preço Total " becomes "preco total" after trimming, lowercasing and removing accents, then
    // "preco_total", which gives cf_preco_total. A label with no letters or digits gives cf_campo.
    val slug = normalized.replace(Regex("[^a-z0-9]+"), "_").trim('_').take(32)
    val base = "cf_" + slug.ifBlank { "campo" }
    if (base !in taken) return base
    var n = 2
    // If cf_x and cf_x_2 are taken, this returns cf_x_3.
    while ("${base}_$n" in taken) n++
    return "${base}_$n"
}

/// Valor do campo customizado `key` da tarefa (chave sem diferenciar maiúsculas).
internal fun customValue(task: TaskItem, key: String): Any? {
    val items = JSONArray(task.customFieldsJson)
    for (i in 0 until items.length()) {
        val item = items.getJSONObject(i)
        // Only the first matching entry counts. A stored JSON null comes back as JSONObject.NULL,
        // not as null.
        if (item.optString("key").equals(key, ignoreCase = true)) return item.opt("value")
    }
    return null
}

/// Campos customizados da tarefa com `key` substituído por `value`; valor
/// nulo ou vazio remove o campo.
@Throws(JSONException::class)
internal fun withCustomValue(task: TaskItem, key: String, value: Any?): JSONArray {
    val items = JSONArray(task.customFieldsJson)
    val kept = (0 until items.length()).map { items.getJSONObject(it) }
        .filterNot { it.optString("key").equals(key, ignoreCase = true) }
    // Strings are trimmed, so a blank string also removes the field. Other values are stored
    // unchanged, and the new entry is appended after the kept ones.
    val clean = (value as? String)?.trim() ?: value
    return JSONArray(
        if (clean == null || clean == "") kept else kept + JSONObject().put("key", key).put("value", clean),
    )
}
