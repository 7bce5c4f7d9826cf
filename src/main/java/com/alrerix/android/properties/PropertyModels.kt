/*
 * Formats typed property values from their JSON form into display labels, date strings and icon
 * names, with every user-facing text chosen from a Spanish and English pair through tr. Values
 * arrive as raw org.json objects, and their meaning depends on a kind string (text, date, tags,
 * relation and so on) that picks both the label formatting and the icon. propertyHasValue is the
 * shared test for emptiness: the label formatter uses it, and row visibility elsewhere relies on
 * it. Nothing here holds state, but the label getters are rebuilt on each read, so their text
 * follows the current tr result.
 */
package com.alrerix.android.properties

import com.alrerix.android.flows.tr
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private const val CONFLICT_ES = "Hay dos versiones de este campo"
private const val CONFLICT_EN = "There are two versions of this field"

/**
 * Builds the list by index, so it keeps array order, and getJSONObject throws if any element is
 * not an object.
 */
fun JSONArray.objects() = List(length()) { getJSONObject(it) }

fun JSONArray.strings() = List(length()) { getString(it) }

/**
 * Counts both a Kotlin null and the org.json NULL sentinel as missing, because either can come out
 * of opt().
 */
fun present(value: Any?): Boolean {
    return value != null && value != JSONObject.NULL
}

/**
 * A reference object counts as set when its ids and unresolved arrays together hold at least one
 * entry, for example {"ids":[],"unresolved":["x"]} gives 0+1 > 0 and so true; any other object or
 * scalar apart from an empty string counts as set.
 */
fun propertyHasValue(value: Any?): Boolean {
    if (!present(value) || value == "") return false
    if (value is JSONArray) return value.length() > 0
    if (value is JSONObject && value.has("ids")) {
        return (value.optJSONArray("ids")?.length() ?: 0) +
            (value.optJSONArray("unresolved")?.length() ?: 0) > 0
    }
    return true
}

/**
 * The map is a linked map built fresh on each access, so insertion order gives the listing order
 * and labels follow the current language.
 */
val PROPERTY_KINDS: LinkedHashMap<String, String>
    get() =
        linkedMapOf(
            "text" to tr("Texto", "Text"),
            "textarea" to tr("Texto largo", "Long text"),
            "tel" to tr("Teléfono", "Phone"),
            "email" to tr("Correo", "Email"),
            "date" to tr("Fecha", "Date"),
            "tags" to tr("Etiquetas", "Tags"),
            "number" to tr("Número", "Number"),
            "percent" to tr("Porcentaje", "Percentage"),
            "currency" to tr("Moneda", "Currency"),
            "person" to tr("Persona", "Person"),
            "select" to tr("Selección", "Select"),
            "multi" to tr("Selección múltiple", "Multi select"),
            "checklist" to tr("Lista de verificación", "Checklist"),
            "file" to tr("Archivo", "File"),
            "boolean" to tr("Sí o no", "Yes or no"),
            "relation" to tr("Relación", "Relation"),
        )

val propertyConflict: String
    get() = tr(CONFLICT_ES, CONFLICT_EN)

/**
 * Matches both language variants, so a conflict error stored while one language was active is
 * still recognised after switching.
 */
fun isPropertyConflict(error: String?): Boolean {
    return error == CONFLICT_ES || error == CONFLICT_EN
}

private fun dateLocale() = Locale.forLanguageTag(tr("es", "en"))

/**
 * Converts epoch milliseconds in the device time zone, so a null time gives the no-date text
 * rather than a formatted date.
 */
fun propertyDate(time: Long?): String {
    if (time == null) return tr("Sin fecha disponible", "No date available")
    return Instant.ofEpochMilli(time)
        .atZone(ZoneId.systemDefault())
        .format(
            DateTimeFormatter.ofPattern("d MMM yyyy", dateLocale()),
        )
}

/**
 * Differs from propertyEditedDay only in the fallback text used for a null time.
 */
fun propertyCreatedDay(time: Long?): String {
    return time?.let(::propertyDate) ?: tr("sin fecha original", "no original date")
}

fun propertyEditedDay(time: Long?): String {
    return time?.let(::propertyDate) ?: tr("sin fecha", "no date")
}

/**
 * Calendar days are compared in the device zone, so a time earlier on the same local day as now
 * gives the today word plus a 24-hour time, while any other day gives the full date from
 * propertyDate.
 */
fun propertyEdited(time: Long?, now: Long = System.currentTimeMillis()): String {
    if (time == null) return tr("Sin fecha disponible", "No date available")
    val zone = ZoneId.systemDefault()
    val value = Instant.ofEpochMilli(time).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val day = if (value.toLocalDate() == today) {
        tr("Hoy", "Today")
    } else {
        propertyDate(time)
    }
    return "$day, ${value.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

fun propertyValueLabel(
    field: PropertyField,
    value: Any?,
    names: Map<String, String> = emptyMap(),
): String {
    if (!propertyHasValue(value)) return tr("Sin valor", "No value")
    return when (field.kind) {
        "percent" -> {
            // The value is printed exactly as stored, with no scaling: scale 100 gives "50 %",
            // while any other scale gives a form like "0.5 of 1".
            val scale = field.config.optInt("percentScale", 100)
            val suffix = if (scale == 100) " %" else tr(" de 1", " of 1")
            "$value$suffix"
        }
        "currency" -> {
            // An amount with no usable currency still prints, followed by the not-set text.
            val data = value as? JSONObject ?: return value.toString()
            "${data.opt("amount")} ${data.opt("currency")
                .takeIf(::present) ?: tr("Moneda sin especificar", "No currency set")}"
        }
        "date" -> {
            val data = value as? JSONObject
            // A date is either a plain ISO local date under "date" or an "instant" together with a
            // "timeZone" id; if neither set of keys is present, getString throws.
            if (data == null) value.toString()
            else if (data.has("date")) {
                LocalDate.parse(data.getString("date"))
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy", dateLocale()))
            } else {
                Instant.parse(data.getString("instant"))
                    .atZone(ZoneId.of(data.getString("timeZone")))
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm VV", dateLocale()))
            }
        }
        "boolean" -> if (value == true) tr("Sí", "Yes") else "No"
        "select" -> field.options.firstOrNull {
            it.getString("id") == value.toString()
        }?.getString("label") ?: value.toString()
        "multi" -> (value as? JSONArray)?.strings()?.joinToString(", ") { id ->
            field.options.firstOrNull { it.getString("id") == id }?.getString("label") ?: id
        } ?: value.toString()
        "checklist" -> (value as? JSONArray)?.objects()?.let { items ->
            "${items.count { it.optBoolean("checked") }}${tr(" de ", " of ")}${items.size}"
        } ?: value.toString()
        "tags" -> (value as? JSONObject)?.let { reference ->
            ((reference.optJSONArray("ids")?.strings() ?: emptyList()).map {
                names[it] ?: tr("Etiqueta", "Tag")
            } + (reference.optJSONArray("unresolved")?.strings() ?: emptyList()))
                .joinToString(", ")
        } ?: value.toString()
        "person" -> (value as? JSONObject)?.let { person ->
            person.optString(
                "text",
                names[person.optString("userId")] ?: tr("Persona vinculada", "Linked person"),
            )
        } ?: value.toString()
        "relation" -> (value as? JSONArray)?.objects()?.joinToString(", ") { item ->
            names[item.optString("id")] ?: when (item.optString("type")) {
                "note" -> tr("Nota vinculada", "Linked note")
                "task" -> tr("Tarea vinculada", "Linked task")
                else -> tr("Tarjeta vinculada", "Linked card")
            }
        } ?: value.toString()
        "file" -> (value as? JSONArray)?.objects()?.joinToString(", ") {
            it.optString("name")
        } ?: value.toString()
        else -> value.toString()
    }
}

fun propertyIcon(field: PropertyField): String {
    // A field labelled "Cliente" in any letter case gets the business icon whatever its kind.
    if (field.label.equals("Cliente", ignoreCase = true)) return "business"
    return when (field.kind) {
        "number" -> "numbers"
        "percent" -> "numbers"
        "date" -> "calendar_today"
        "currency" -> "numbers"
        "select" -> "list"
        "multi" -> "list"
        "tags" -> "sell"
        "tel" -> "call"
        "email" -> "mail"
        "person" -> "person"
        "relation" -> "hub"
        "file" -> "attach_file"
        "boolean" -> "check_box"
        "checklist" -> "check_box"
        else -> "short_text"
    }
}
