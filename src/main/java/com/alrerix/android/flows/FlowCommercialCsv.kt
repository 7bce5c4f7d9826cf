/*
 * Converts CSV text exported from a CRM into lead JSON objects for an import preview. preview
 * parses rows with FlowCsv.parse and maps the header row to internal field keys through columns.
 * It then builds one JSONObject per data row, cleaning cells with number, date, country, source
 * and activity. normalize is shared by header matching and the value classifiers, so comparisons
 * ignore case and surrounding whitespace. Rows with no name-like cell are counted as skipped, and
 * the result is a FlowImport holding the accepted leads, skip counts, capped skip messages and the
 * distinct stage names.
 */
package com.alrerix.android.flows

import java.text.Normalizer
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object FlowCommercialCsv {
    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device locale, decomposes
     * with NFD, applies the regex replacements, and trims both before and after them.
     */
    fun normalize(value: String): String = Normalizer.normalize(value.trim().lowercase(Locale.ROOT), Normalizer.Form.NFD)
        .replace(Regex(""), "")
        .replace(Regex(""), " ")
        .replace(Regex(""), " ")
        .trim()
        .replace(Regex(""), " ")

    /**
     * Maps internal field keys to column indexes in two passes. An exact normalized alias match
     * claims a column first, and a token-containment match runs second. A key or column claimed
     * once is never reassigned, and keys with no matching header are absent from the result.
     */
    fun columns(headers: List<String>): Map<String, Int> {
        val list = headers.map(::normalize)
        val resolved = linkedMapOf<String, Int>()
        val used = linkedSetOf<Int>()
        val exact = linkedMapOf<String, String>()
        // putIfAbsent gives a name listed under two keys to the key that comes first in aliases.
        aliases.forEach { (key, names) ->
            names.map(::normalize).forEach { name -> exact.putIfAbsent(name, key) }
        }
        list.forEachIndexed { index, header ->
            val key = exact[header]
            // Empty headers never claim a key, and the first column matching a key wins over later
            // duplicates.
            if (key != null && header.isNotEmpty() && !resolved.containsKey(key)) {
                resolved[key] = index
                used += index
            }
        }
        // Sorting by token count tries multi-token aliases before single-token ones, so the more
        // specific alias claims a column first. The sort is stable, so aliases of equal size keep
        // their order from aliases.
        val candidates = aliases.flatMap { (key, names) ->
            names.map { key to normalize(it).split(*charArrayOf()).filter(String::isNotEmpty) }
        }.sortedByDescending { (_, tokens) -> tokens.size }
        list.forEachIndexed { index, header ->
            if (header.isEmpty() || index in used) return@forEachIndexed
            val tokens = header.split(*charArrayOf()).filter(String::isNotEmpty)
            // An alias matches when every one of its tokens appears among the header's tokens and
            // its key is still unresolved.
            candidates.firstOrNull { (key, needles) ->
                if (key in resolved || !needles.all(tokens::contains)) return@firstOrNull false
                // Single-token aliases only match short headers.
                needles.size >= 2 || tokens.size <= 3
            }?.let { (key) ->
                resolved[key] = index
                used += index
            }
        }
        return resolved
    }

    /**
     * Parses the whole CSV and builds leads in one pass. It throws on empty input or more than 500
     * accepted rows. currency is the fallback when a row names no known currency.
     */
    fun preview(text: String, currency: String = ""): FlowImport {
        val raw = FlowCsv.parse(text.removePrefix(""))
            .filter { cells -> cells.any(String::isNotBlank) }
        // Thrown when every row is blank, so the caller gets an error instead of an empty preview.
        if (raw.isEmpty()) throw IllegalArgumentException("csv_empty")
        // The first non-blank row is always treated as the header.
        val map = columns(raw.first())
        val accepted = mutableListOf<JSONObject>()
        val skipped = mutableListOf<String>()
        var skippedTotal = 0
        raw.drop(1).forEachIndexed { offset, cells ->
            // Row number as shown in the file, counting the header line.
            val row = offset + 2
            // Yields an empty string when the key has no column or the row is shorter than the
            // header.
            fun cell(name: String) = map[name]?.let(cells::getOrNull)?.trim().orEmpty()
            // Returns the first non-empty cell among the keys, in the order given.
            fun firstCell(vararg names: String) = names.map(::cell).firstOrNull(String::isNotEmpty) ?: ""
            // The name falls back through contact, company, email and phone, so a row holding only
            // an email still imports.
            val name = firstCell("name", "contact", "company", "email", "phone")
            if (name.isEmpty()) {
                // Every skipped row is counted, but messages are kept only for the first 8.
                skippedTotal += 1
                if (skipped.size < 8) skipped += "$row: ${tr("falta el nombre", "missing name")}"
                return@forEachIndexed
            }
            val contact = cell("contact")
            val origin = firstCell("source", "medium", "campaign")
            val source = source(origin)
            val externalId = firstCell("externalId", "")
            val note = cell("note")
            // Recorded only when it differs from name, so a name taken from the contact column is
            // not repeated in the note.
            val contactNote = if (contact.isNotEmpty() && contact != name) "Odoo contact: $contact" else ""
            val salesperson = cell("salesperson")
            val salespersonNote = if (salesperson.isNotEmpty()) "Odoo salesperson: $salesperson" else ""
            // Keeps unrecognized origin text that source mapped to its fallback label, unless that
            // text already equals the label.
            val originNote = if (origin.isNotEmpty() && source == "Odoo" && normalize(origin) != "odoo") {
                "Odoo source: $origin"
            } else {
                ""
            }
            val idNote = if (externalId.isNotEmpty()) "Odoo ID: $externalId" else ""
            // Empty parts are dropped and the rest joined by newlines in fixed order, so a row
            // without any of them gets an empty note.
            val mergedNote = listOf(note, contactNote, salespersonNote, originNote, idNote)
                .filter(String::isNotEmpty)
                .joinToString("\n")
            // Recurring revenue is used only when expected revenue is empty. number returns 0.0
            // for anything unparseable.
            val revenue = number(firstCell("expectedRevenue", "recurringRevenue"))
            // The expected-revenue cell is searched as well, so an amount written with a currency
            // code can still set the currency.
            val cellCurrency = firstCell("currency", "expectedRevenue").uppercase(Locale.ROOT)
            // The first entry of currencies found as a substring wins. Otherwise the caller's
            // default is used.
            val currencyValue = currencies.firstOrNull(cellCurrency::contains) ?: currency
            // The name is capped at 240 characters. billingCadence is always monthly, and
            // revenueKind is recurring only when the recurring column has a value. Tags are
            // trimmed, de-duplicated and capped at 12.
            val lead = JSONObject()
                .put("name", name.take(240))
                .put("stage", cell("stage"))
                .put("company", cell("company"))
                .put("phone", firstCell("phone", "mobile"))
                .put("country", country(cell("country")))
                .put("email", cell("email").lowercase(Locale.ROOT))
                .put("address", cell("address"))
                .put("note", mergedNote)
                .put("expectedRevenue", revenue)
                .put("currency", currencyValue)
                .put("revenueKind", if (cell("recurringRevenue").isNotEmpty()) "recurring" else "one_time")
                .put("billingCadence", "monthly")
                .put("source", source)
                .put("lostReason", cell("lostReason"))
                .put(
                    "tags",
                    JSONArray(
                        cell("tags").split(Regex(""))
                            .map(String::trim)
                            .filter(String::isNotEmpty)
                            .distinct()
                            .take(12),
                    ),
                )
            // Set only when the column has a value. number already turns negatives into 0.0, and
            // this caps the top, so "150" becomes 100.0.
            if (cell("probability").isNotEmpty()) lead.put("probability", number(cell("probability")).coerceAtMost(100.0))
            // Unparseable dates leave the key out instead of storing an empty string.
            date(cell("generatedAt")).takeIf(String::isNotEmpty)?.let { lead.put("generatedAt", it) }
            date(cell("expectedCloseDate")).takeIf(String::isNotEmpty)?.let { lead.put("expectedCloseDate", it) }
            date(cell("nextActivityDeadline")).takeIf(String::isNotEmpty)?.let { deadline ->
                lead.put(
                    "nextActivity",
                    JSONObject()
                        .put("type", activity(cell("nextActivity")))
                        .put("summary", firstCell("nextActivitySummary", "nextActivity").ifEmpty { "Odoo follow-up" })
                        .put("note", "Imported from Odoo")
                        .put("", deadline),
                )
            }
            // Drops these optional keys when their text reads empty, so consumers see them absent
            // rather than blank.
            listOf("company", "phone", "email", "address", "note", "lostReason", "stage").forEach { key ->
                if (lead.text(key).isEmpty()) lead.remove(key)
            }
            accepted += lead
        }
        // Checked after all rows are built, and skipped rows do not count toward the 500.
        require(accepted.size <= 500) { "csv_max_500" }
        return FlowImport(
            accepted,
            skippedTotal,
            skipped,
            accepted.map { it.text("stage") }.filter(String::isNotBlank).toSet(),
        )
    }

    /**
     * Parses loosely formatted amounts and returns 0.0 for anything empty, unparseable,
     * non-finite, zero or negative.
     */
    private fun number(value: String): Double {
        val clean = value.replace(Regex(""), "")
        if (clean.isEmpty()) return 0.0
        val comma = clean.lastIndexOf(',')
        val dot = clean.lastIndexOf('.')
        val normalized = when {
            // With both separators, the one appearing last is the decimal point. "1.234,56"
            // becomes "1234.56", and "1,234.56" becomes "1234.56".
            comma >= 0 && dot >= 0 -> if (comma > dot) clean.replace(".", "").replace(',', '.') else clean.replace(",", "")
            comma >= 0 -> {
                // "12,5" has 1 digit after the comma and becomes 12.5. "1,234" has 3 and becomes
                // 1234.
                val decimals = clean.length - comma - 1
                // A comma followed by one or two digits is a decimal separator;
                // otherwise (123,456) it groups thousands.
                if (decimals in 1..2) clean.replace(',', '.') else clean.replace(",", "")
            }
            else -> {
                // Several dots are grouping separators (1.234.567 -> 1234567); a single dot stays decimal.
                val dots = clean.count { it == '.' }
                if (dots > 1) clean.replace(".", "") else clean
            }
        }
        return normalized.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 } ?: 0.0
    }
    /**
     * Returns an ISO-8601 UTC instant string, or an empty string when the value cannot be read.
     */
    private fun date(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return ""
        val match = Regex("").find(trimmed)
        if (match != null) {
            // Groups are read in day, month, year order, with hour and minute possibly blank.
            val (day, month, rawYear, hour, minute) = match.destructured
            return try {
                // Two-digit years are placed in the 2000s, so "24" becomes 2024.
                val year = if (rawYear.length == 2) "20$rawYear" else rawYear
                // A missing time defaults to 09:00 and is read in the device's default zone before
                // conversion to an instant.
                LocalDateTime
                    .of(
                        year.toInt(),
                        month.toInt(),
                        day.toInt(),
                        hour.ifBlank { "9" }.toInt(),
                        minute.ifBlank { "0" }.toInt(),
                    )
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toString()
            } catch (e: DateTimeException) {
                ""
            }
        }
        // Other formats go to flowDateMillis, and a null result yields an empty string.
        return flowDateMillis(trimmed)?.let { Instant.ofEpochMilli(it).toString() }.orEmpty()
    }
    /**
     * Matches the normalized name by exact value or by a contained English or Spanish country
     * name, and the first branch wins. Empty input stays empty, and any unmatched name becomes
     * "OTHER".
     */
    private fun country(value: String): String {
        val name = normalize(value)
        return when {
            name.isEmpty() -> ""
            name == "" || name.contains("mexico") -> ""
            name in setOf("", "") || name.contains("united states") || name.contains("estados unidos") -> ""
            name == "" || name.contains("dominican") || name.contains("dominicana") -> ""
            name == "" || name.contains("colombia") -> ""
            name == "" || name.contains("chile") -> ""
            name == "" || name.contains("argentina") -> ""
            name == "" || name.contains("peru") -> ""
            name == "" || name.contains("brazil") || name.contains("brasil") -> ""
            name == "" || name.contains("canada") -> ""
            name == "" || name.contains("spain") || name.contains("espana") -> ""
            else -> "OTHER"
        }
    }
    /**
     * An exact normalized match against sources wins first. Otherwise keyword branches are tried
     * in order, so "facebook ads" becomes "Redes sociales" before the advertising branch is
     * reached. Empty or unmatched text gets the "Odoo" label.
     */
    private fun source(value: String): String {
        val key = normalize(value)
        return sources.firstOrNull { normalize(it) == key } ?: when {
            key.isEmpty() -> "Odoo"
            key.contains(Regex("refer|recomenda")) -> "Referido"
            key.contains(Regex("whats|wa$")) -> "WhatsApp"
            key.contains(Regex("web|website|sitio|pagina")) -> "Sitio web"
            key.contains(Regex("facebook|instagram|linkedin|social|tiktok|x twitter")) -> "Redes sociales"
            key.contains(Regex("ads|adwords|publicidad|anuncio|campaign|campana")) -> "Publicidad"
            key.contains(Regex("evento|event|feria|expo")) -> "Evento"
            key.contains(Regex("llamada|call|telefono|phone")) -> "Llamada"
            key.contains(Regex("correo|email|mail")) -> "Correo"
            else -> "Odoo"
        }
    }
    private fun activity(value: String): String {
        val key = normalize(value)
        return when {
            key.contains("call") || key.contains("llamada") -> "call"
            key.contains("email") || key.contains("correo") -> "email"
            key.contains("meeting") || key.contains("reunion") -> "meeting"
            else -> "todo"
        }
    }
    /**
     * Order matters: earlier keys win duplicate exact names in columns, and among aliases with
     * equal token counts earlier keys are tried first.
     */
    private val aliases = linkedMapOf(
        "" to listOf("", "database id", "odoo id"),
        "externalId" to listOf("external id", "xml id", "id externo", "external identifier", "identificador externo"),
        "name" to listOf("opportunity", "opportunity name", "lead opportunity", "nombre de oportunidad", "oportunidad", "asunto", "subject", "name", "nombre"),
        "contact" to listOf("contact", "contact name", "nombre del contacto", "contacto", "contacto principal"),
        "company" to listOf("customer", "cliente", "company", "company name", "empresa", "nombre empresa", "partner", "partner name", "commercial company name"),
        "phone" to listOf("phone", "telefono", "teléfono", "phone number", "numero telefono", "número teléfono"),
        "mobile" to listOf("mobile", "movil", "móvil", "cell", "celular"),
        "email" to listOf("email", "email from", "correo", "correo electronico", "correo electrónico", "email address"),
        "address" to listOf("address", "street", "direccion", "dirección", "calle"),
        "country" to listOf("country", "pais", ""),
        "stage" to listOf("stage", "etapa", "pipeline stage", "etapa del pipeline", "stage id", "fase"),
        "expectedRevenue" to listOf(
            "expected revenue", "planned revenue", "expected mrr", "quotation amount", "quote amount",
            "ingreso esperado", "ingresos esperados", "revenue", "monto", "valor", "importe",
            "cotizacion", "valor de cotizacion", "valor cotizacion", "monto de cotizacion",
            "importe de cotizacion", "valor de la cotizacion",
        ),
        "recurringRevenue" to listOf(
            "recurring revenue", "monthly recurring revenue", "", "mrr esperado", "ingreso recurrente",
            "ingreso recurrente esperado", "ingresos recurrentes", "ingresos recurrentes esperados",
            "recurrent revenue",
        ),
        "currency" to listOf("currency", "moneda", "currency id"),
        "probability" to listOf("probability", "probability %", "probabilidad", "probabilidad %"),
        "generatedAt" to listOf(
            "created on", "creation date", "lead date", "lead generation date", "generated at", "fecha de creación", "fecha de creacion",
            "fecha de generación", "fecha de generacion", "fecha del lead", "fecha de alta",
        ),
        "expectedCloseDate" to listOf("expected closing", "expected closing date", "date deadline", "date closed", "cierre esperado", "cierre previsto", "fecha cierre", "fecha de cierre", "fecha de cierre prevista"),
        "tags" to listOf("tags", "tag", "labels", "etiquetas", "categorias", "categorías"),
        "source" to listOf("source", "origen", "lead source", "fuente"),
        "medium" to listOf("medium", "medio"),
        "campaign" to listOf("campaign", "campana", "campaña"),
        "salesperson" to listOf("salesperson", "sales person", "vendedor", "comercial", "sales team member"),
        "note" to listOf("description", "internal notes", "notes", "nota", "notas", "notas internas", "descripcion", "descripción"),
        "lostReason" to listOf("lost reason", "motivo perdido", "motivo de perdida", "motivo de pérdida"),
        "nextActivity" to listOf("next activity", "next activity type", "siguiente actividad", "tipo siguiente actividad"),
        "nextActivitySummary" to listOf("next activity summary", "activity summary", "resumen actividad", "resumen siguiente actividad", "resumen de la siguiente actividad"),
        "nextActivityDeadline" to listOf("next activity deadline", "activity deadline", "fecha limite siguiente actividad", "fecha límite siguiente actividad", "fecha límite de la siguiente actividad", "", "vencimiento"),
    )
    /**
     * Canonical labels that source can return. An input equal to one after normalization is
     * returned unchanged.
     */
    private val sources = listOf("Referido", "WhatsApp", "Sitio web", "Redes sociales", "Publicidad", "Evento", "Llamada", "Correo", "Odoo")
    /**
     * Searched in list order by substring, so an earlier entry contained in a later one takes
     * precedence.
     */
    private val currencies = listOf("", "", "", "", "", "", "", "", "", "", "")
}
