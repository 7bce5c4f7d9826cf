/*
 * Converts between CSV text and flow records. parse splits text into rows of cells, guessing the
 * delimiter and handling quotes. preview maps the parsed header row onto record keys, validates
 * each data row into a JSONObject, and collects per-row errors, blank-row counts and stage names.
 * exportHistory and export do the reverse: they quote every cell through cell and join rows with
 * CRLF, with no trailing line break. The header names export writes, in either mode, all appear in
 * preview's header map.
 */
package com.alrerix.android.flows

import com.alrerix.android.ui.flowEventLabel
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FlowCsv {
    fun parse(text: String): List<List<String>> {
        if (text.length > MAX_CSV_CHARS) throw IllegalArgumentException("csv_too_large")
        // Picks whichever of comma, semicolon or tab occurs most often in the first line;
        // maxByOrNull keeps the earliest on a tie. For example, "a;b;c" has two semicolons and no
        // commas, so ';' wins, and an empty first line gives ','.
        val delimiter = text.lineSequence().firstOrNull().orEmpty().let { header ->
            listOf(',', ';', '\t').maxByOrNull { candidate -> header.count { it == candidate } } ?: ','
        }
        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        // Every quote that is not a doubled pair flips this flag and is dropped, so a quote in the
        // middle of a cell also starts or ends quoting.
        var quoted = false
        var index = 0
        while (index < text.length) {
            val char = text[index]
            when {
                // RFC 4180 doubled quote — the skip must stay inside this branch:
                // a separator or newline right after a closing quote (`"a",b`)
                // is structure, not escaped data, and must still be handled.
                char == '"' && quoted && index + 1 < text.length && text[index + 1] == '"' -> {
                    cell.append('"'); index += 1
                }
                char == '"' -> {
                    quoted = !quoted
                }
                char == delimiter && !quoted -> {
                    row.add(cell.toString()); cell.clear()
                }
                // Only the last cell of a line loses its trailing '\r', which covers CRLF files; a
                // newline inside quotes stays in the cell.
                char == '\n' && !quoted -> {
                    row.add(cell.toString().trimEnd('\r')); cell.clear()
                    rows.add(row); row = mutableListOf()
                }
                else -> cell.append(char)
            }
            // Every branch advances by one here; the doubled-quote branch has already added one
            // more to skip the second quote.
            index += 1
        }
        // A file that ends while still inside quotes is rejected rather than returned with a
        // truncated cell.
        require(!quoted) { "csv_unclosed_quote" }
        // Keeps a last row that has no closing newline; after a final newline both are empty, so
        // no extra empty row is added.
        if (cell.isNotEmpty() || row.isNotEmpty()) {
            row.add(cell.toString()); rows.add(row)
        }
        return rows
    }

    fun preview(text: String): FlowImport {
        // The byte-order mark is removed first so it neither joins the first header name nor
        // affects delimiter detection.
        val table = parse(text.removePrefix("\uFEFF"))
        if (table.isEmpty()) throw IllegalArgumentException("csv_empty")
        val headers = table.first().map { it.trim().lowercase() }
        val records = ArrayList<JSONObject>()
        val errors = ArrayList<String>()
        var omitted = 0
        table.drop(1).forEachIndexed { offset, values ->
            val number = offset + 2
            // Blank rows are counted as omitted, not as errors.
            if (values.isEmpty() || values.all { it.isBlank() }) { omitted += 1; return@forEachIndexed }
            if (values.size != headers.size) {
                errors += "$number: ${tr("columnas incompletas", "incomplete columns")}"; return@forEachIndexed
            }
            val obj = JSONObject()
            var valid = true
            // Headers missing from the map return early, so their columns are silently ignored;
            // when several headers map to the same key, the later column overwrites the earlier
            // one.
            headers.forEachIndexed { index, raw ->
                val key = mapOf(
                    "nombre" to "name", "name" to "name", "contact_name" to "name", "partner_name" to "name",
                    "etapa" to "stage", "stage" to "stage", "stage_id" to "stage", "valor" to "expectedRevenue", "expectedrevenue" to "expectedRevenue",
                    "expected_revenue" to "expectedRevenue", "expected_revenue_amount" to "expectedRevenue",
                    "probabilidad" to "probability", "probability" to "probability", "telefono" to "phone", "tel\u00e9fono" to "phone", "phone" to "phone",
                    "correo" to "email", "email" to "email", "email_from" to "email", "fuente" to "source", "source" to "source",
                    "empresa" to "company", "company" to "company", "country" to "country",
                    "address" to "address", "expectedclosedate" to "expectedCloseDate",
                    "revenuekind" to "revenueKind", "billingcadence" to "billingCadence", "tags" to "tags",
                    "lostreason" to "lostReason", "note" to "note", "customfields" to "customFields", "moneda" to "currency", "currency" to "currency",
                )[raw] ?: return@forEachIndexed
                val value = values[index].trim()
                if (key in listOf("expectedRevenue", "probability")) {
                    // A blank amount counts as 0, and a null parse result invalidates the row. For
                    // example, probability "150" fails the upper bound of 100, and revenue "-5"
                    // fails the sign check.
                    val amount = FlowAmount.parse(value.ifBlank { "0" })
                    if (amount == null || !amount.isFinite() || amount < 0 || key == "probability" && amount > 100) {
                        valid = false
                    } else {
                        obj.put(key, amount)
                    }
                } else if (key in FLOW_DATE_KEYS && value.isNotBlank() && flowDateMillis(value) == null) {
                    valid = false
                } else if (value.isNotBlank() && key == "revenueKind" && value !in setOf("one_time", "recurring")) {
                    valid = false
                } else if (value.isNotBlank() && key == "billingCadence" && value !in setOf("weekly", "biweekly", "monthly", "quarterly", "annual")) {
                    valid = false
                } else if (key in setOf("tags", "customFields")) {
                    try {
                        obj.put(key, JSONArray(value.ifBlank { "[]" }))
                    } catch (_: JSONException) {
                        valid = false
                    }
                } else {
                    obj.put(key, value)
                }
            }
            // Any bad field, a missing name or a name over 240 characters rejects the whole row
            // with one shared message.
            if (text(obj, "name").isBlank() || text(obj, "name").length > 240 || !valid) {
                errors += "$number: ${tr("nombre, número o fecha inválidos", "invalid name, number or date")}"
            }
            else records += obj
        }
        // The cap counts only accepted records, so rows with errors and blank rows do not count
        // toward 500.
        require(records.size <= 500) { "csv_max_500" }
        // Distinct non-blank stage values, so the caller can see which stages the import refers
        // to.
        val stages = records.map { text(it, "stage") }.filter(String::isNotBlank).toSet()
        return FlowImport(records, omitted, errors, stages)
    }

    /** Quotes a cell and prefixes an apostrophe to values that start with a
     *  formula character, so spreadsheets do not evaluate them. */
    private fun cell(value: String): String =
        "\"${(if (value.firstOrNull() in listOf('=', '+', '-', '@', '\t', '\r')) "'" + value else value).replace("\"", "\"\"")}\""

    fun exportHistory(events: List<FlowRecord>, cards: Map<String, String>): String {
        // Timestamps are shown to the minute in the device's default time zone.
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        return (
            listOf(
                listOf(tr("Fecha", "Date"), tr("Tarjeta", "Card"), tr("Tipo", "Type"), tr("Detalle", "Detail"))
                    .joinToString(",") { cell(it) },
            ) +
            events.map { event ->
                val created = event.timestamp("createdAt")?.takeIf { it > 0 }?.let {
                    // A missing or non-positive createdAt leaves the date cell empty, and a leadId
                    // with no entry in cards gives an empty card cell.
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(format)
                }.orEmpty()
                listOf(
                    created, cards[event.text("leadId")].orEmpty(),
                    flowEventLabel(event.text("eventType")), event.text("note"),
                ).joinToString(",") { cell(it) }
            }
        ).joinToString("\r\n")
    }

    /** With [commercial], the header row names stage, email and expectedRevenue
     *  as stage_id, email_from and expected_revenue; the columns keep their order. */
    fun export(rows: List<FlowRecord>, commercial: Boolean = false): String {
        // This list fixes both the column order and the record keys read for each row; only the
        // header labels change in commercial mode.
        val appHeaders = listOf(
            "name", "stage", "expectedRevenue", "currency", "probability", "phone", "email", "source", "company", "country",
            "address", "expectedCloseDate", "revenueKind", "billingCadence", "tags", "lostReason", "note", "customFields",
        )
        val appHeadersLabeled = if (commercial) {
            appHeaders.map {
                when (it) {
                    "stage" -> "stage_id"
                    "email" -> "email_from"
                    "expectedRevenue" -> "expected_revenue"
                    else -> it
                }
            }
        } else {
            appHeaders
        }
        return (
            listOf(appHeadersLabeled.joinToString(",") { cell(it) })
                + rows.map { row ->
                    appHeaders.joinToString(",") { key ->
                        cell(
                            if (key in FLOW_DATE_KEYS) {
                                // Parseable dates are written as UTC ISO dates, so epoch 0 becomes
                                // "1970-01-01"; unparseable text is exported unchanged.
                                flowDateMillis(row.text(key))
                                    ?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate().toString() }
                                    ?: row.text(key)
                            } else {
                                row.text(key)
                            },
                        )
                    }
                }
            ).joinToString("\r\n")
    }
}

/**
 * 8 × 1024 × 1024 = 8,388,608 characters, checked before any parsing starts.
 */
const val MAX_CSV_CHARS = 8 * 1024 * 1024
