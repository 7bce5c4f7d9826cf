/*
 * Formats flow and card data for display: money, dates, relative times, file sizes, counts, search
 * matching, link text and event icons. Most inputs are text fields read from FlowRecord or
 * JSONObject. Currency falls back in steps: the card's currency, then the flow's, then MXN. The
 * date helpers accept either epoch-millisecond strings or ISO date text, and the due and day
 * labels hand non-numeric values to flowDate. The composables read LocalNotesPalette, so they must
 * run inside a composition that provides it.
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowAmount
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.text
import com.alrerix.android.flows.tr
import org.json.JSONObject
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Currency
import java.util.Locale

/**
 * flowOriginLabel has a label for each of these origins and shows any other origin string as it
 * is.
 */
val flowOrigins = listOf("manual", "note", "import", "automation", "conversion")

@Composable
fun flowStageColor(stage: JSONObject, index: Int): Color {
    val p = LocalNotesPalette.current
    val custom = stage.text("color")
    // matches() must cover the whole string, so only '#' plus exactly six hex digits is accepted;
    // values like "#fff" or an eight-digit form fall through to the kind-based colors.
    if (Regex("#[0-9a-fA-F]{6}").matches(custom)) {
        return Color(android.graphics.Color.parseColor(custom))
    }
    return when (stage.text("kind")) {
        "won" -> p.ok
        "lost" -> p.err
        else -> listOf(p.edge2, p.flowContacted, p.flowProposal, p.flowNegotiation)[index % 4]
    }
}

fun flowMoney(
    value: Double,
    currency: String = "MXN",
    position: String = "prefix",
    compact: Boolean = true,
): String {
    // Because this returns early, the compact branches below always run with compact true.
    if (!compact) return FlowAmount.money(value, currency, position)
    val code = currency.ifBlank { "MXN" }
    // The symbol is localized for es-MX; an unknown code throws IllegalArgumentException, and the
    // code itself is shown instead.
    val symbol = try {
        Currency.getInstance(code).getSymbol(Locale.forLanguageTag("es-MX"))
    } catch (_: IllegalArgumentException) {
        code
    }
    val number =
        when {
            // Java's %.0f rounds half up, so 1500 becomes "2 k" and 999,999 becomes "1000 k",
            // while 2,500,000 becomes "2.50 M".
            compact && value >= 1_000_000 -> "${String.format(Locale.ROOT, "%.2f", value / 1_000_000)} M"
            compact && value >= 1_000 -> "${String.format(Locale.ROOT, "%.0f", value / 1_000)} k"
            else ->
                NumberFormat.getNumberInstance(Locale.getDefault()).apply { maximumFractionDigits = 2 }
                        .format(value)
        }
    // Only "suffix" or "after" put the symbol last, separated by a space; every other position
    // prefixes it with no space, as in "$2 k".
    return if (position in setOf("suffix", "after")) "$number $symbol" else "$symbol$number"
}

fun flowCardMatches(card: FlowRecord, query: String): Boolean {
    val needle = query.trim()
    // A blank or whitespace-only query matches every card.
    if (needle.isEmpty()) return true
    // Each field is a case-insensitive substring test. Tags are matched as one text value, and
    // custom fields are matched on their "value" entry only.
    return listOf(
        "name",
        "company",
        "email",
        "phone",
        "address",
        "note",
        "source",
        "country",
        "lostReason",
    ).any { card.text(it).contains(needle, ignoreCase = true) } ||
        card.text("tags").contains(needle, ignoreCase = true) ||
        card.list("customFields").any { it.text("value").contains(needle, ignoreCase = true) }
}

/**
 * A null flow or a missing or blank currency both give MXN.
 */
fun flowCurrency(flow: FlowRecord?): String = flow?.text("currency")?.ifBlank { null } ?: "MXN"

fun cardCurrency(card: FlowRecord, flow: FlowRecord?): String =
    card.text("currency").ifBlank { flowCurrency(flow) }

fun flowDate(value: String, day: Boolean = false): String = try {
    val millis = value.toLongOrNull()
    // With day set, epoch values are read in UTC, so the calendar day shown does not depend on the
    // device time zone.
    val zone = if (day) ZoneOffset.UTC else ZoneId.systemDefault()
    val date = if (millis != null) {
        Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    } else {
        // Non-numeric text is cut to its first ten characters, so a full ISO timestamp is parsed
        // by its date part.
        LocalDate.parse(value.take(10))
    }
    date.format(DateTimeFormatter.ofPattern("d MMM", Locale.getDefault()))
} catch (_: DateTimeParseException) {
    // Text that does not parse, including an empty string, is returned unchanged.
    value
}

// Collects the fields of row whose values differ from current.
fun flowUndoPatch(row: FlowRecord, current: FlowRecord?): JSONObject {
    // Flow rows are compared on their configuration keys, and cards on their fields plus placement
    // and tracking keys.
    val keys =
        if (row.type == "flow") flowConfigKeys
        else
            FlowsViewModel.CARD_FIELDS +
                listOf("flowId", "stage", "orderIndex", "trackingStatus", "nextStepTaskId")
    val patch = JSONObject()
    for (key in keys) {
        // Keys the row does not hold are skipped, so the patch never clears fields that were
        // absent from the row.
        if (!row.data.has(key)) continue
        // Values are compared as strings. When current is null, every key the row holds goes into
        // the patch.
        if (row.data.opt(key).toString() != current?.data?.opt(key)?.toString()) {
            patch.put(key, row.data.get(key))
        }
    }
    return patch
}

fun flowCardLink(card: FlowRecord): String =
    "[[alrerix:lead:${Uri.encode(card.text("_id", card.id))}|${card.name.replace("]]", "")}]]"

fun flowEventLabel(type: String): String =
    when (type) {
        "stage_changed" -> tr("Cambio de etapa", "Stage change")
        "activity_done" -> tr("Actividad terminada", "Completed activity")
        "note_added" -> tr("Registro manual", "Manual log")
        "activity_scheduled" -> tr("Actividad programada", "Scheduled activity")
        "activity_canceled" -> tr("Actividad cancelada", "Canceled activity")
        "created" -> tr("Creación", "Created")
        "automation_run" -> tr("Automatización", "Automation")
        else -> tr("Cambio de seguimiento", "Follow-up change")
    }

fun flowOriginLabel(type: String): String =
    when (type) {
        "manual" -> tr("Manual", "Manual")
        "note" -> tr("Nota", "Note")
        "import" -> tr("Importación", "Import")
        "automation" -> tr("Automatización", "Automation")
        "conversion" -> tr("Conversión", "Conversion")
        else -> type
    }

fun flowSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes / 1024.0
    var index = 0
    // The loop stops at GB, so larger sizes stay in GB. For example, 1,572,864 bytes is 1536 KB,
    // which becomes "1.5 MB".
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index += 1
    }
    return NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        // Values below 10 keep one decimal and larger values keep none, so 1536 KB shows as "2 MB"
        // only once it reaches MB.
        maximumFractionDigits = if (value < 10) 1 else 0
    }.format(value) + " ${units[index]}"
}

fun flowNumber(value: Double): String =
    NumberFormat.getNumberInstance(Locale.getDefault()).apply { maximumFractionDigits = 2 }.format(value)

@Composable
@ReadOnlyComposable
fun flowPresetColor(id: String): Color {
    val p = LocalNotesPalette.current
    // Unknown preset ids fall back to p.sec.
    return when (id) {
        "ventas" -> p.primary
        "resolucion" -> p.err
        "proyectos" -> p.warn
        "ciclo" -> p.flowNegotiation
        "metas" -> p.ok
        else -> p.sec
    }
}

fun flowDueLabel(value: String, now: Long): String {
    val millis = value.toLongOrNull() ?: return flowDate(value)
    // A zero or negative timestamp counts as having no date.
    if (millis <= 0) return tr("Sin fecha", "No date")
    val zone = ZoneId.systemDefault()
    val date = Instant.ofEpochMilli(millis).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Only today and yesterday get words; other days go through flowDate in the device zone, and
    // the time of day is appended as HH:mm.
    val day =
        when (date.toLocalDate()) {
            today -> tr("Hoy", "Today")
            today.minusDays(1) -> tr("Ayer", "Yesterday")
            else -> flowDate(value)
        }
    return "$day ${date.format(DateTimeFormatter.ofPattern("HH:mm"))}"
}

fun flowCount(flow: FlowRecord, count: Int): String {
    val noun =
        when (flow.text("presetId")) {
            "ventas" -> tr("leads", "leads")
            "resolucion" -> tr("tickets", "tickets")
            "metas" -> tr("metas", "goals")
            else -> tr("tarjetas", "cards")
        }
    return "$count $noun"
}

fun flowDayLabel(value: String, now: Long): String {
    val millis = value.toLongOrNull() ?: return flowDate(value)
    if (millis <= 0) return tr("Sin fecha", "No date")
    val zone = ZoneId.systemDefault()
    val locale = Locale.getDefault()
    val date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // The signed day difference picks the label. Days two to six ahead show a short weekday name,
    // and past days before yesterday and days further ahead show "d MMM".
    return when (ChronoUnit.DAYS.between(today, date)) {
        0L -> tr("Hoy", "Today")
        -1L -> tr("Ayer", "Yesterday")
        1L -> tr("Mañana", "Tomorrow")
        in 2..6 ->
            date.dayOfWeek.getDisplayName(TextStyle.SHORT, locale).trimEnd('.').replaceFirstChar {
                it.titlecase(locale)
            }
        else ->
            date
                .format(DateTimeFormatter.ofPattern("d MMM", locale))
                .replace(".", "")
    }
}

fun flowAgo(at: Long, now: Long): String {
    // Future times are clamped to zero and read as "just now". For example, 150 minutes gives "2
    // h", 30 hours gives "yesterday" and 3000 minutes gives "2 days".
    val minutes = ((now - at) / 60_000).coerceAtLeast(0)
    return when {
        minutes < 1 -> tr("hace un momento", "just now")
        minutes < 60 -> tr("hace {0} min", "{0} min ago", minutes)
        minutes < 60 * 24 -> tr("hace {0} h", "{0} h ago", minutes / 60)
        minutes < 60 * 48 -> tr("ayer", "yesterday")
        else -> tr("hace {0} días", "{0} days ago", minutes / (60 * 24))
    }
}

fun flowEventIcon(type: String, p: NotesPalette): Pair<String, Color> =
    when {
        // The checks run in order. A type containing "won" beats every later rule, "activity_done"
        // must precede the generic "activity" prefix, and "automation_failed" gets the bolt icon
        // in the error color.
        type == "stage_changed" -> "swap_horiz" to p.flowContacted
        type == "won" || type.contains("won") -> "emoji_events" to p.ok
        type == "note_added" || type == "note_linked" -> "description" to p.primary
        type == "lead_created" -> "add_circle" to p.primary
        type.startsWith("automation") -> "bolt" to if (type.contains("fail")) p.err else p.primary
        type.startsWith("attachment") -> "attach_file" to p.primary
        type == "activity_done" || type == "activity_completed" -> "event_available" to p.amber
        type.startsWith("activity") -> "event" to p.amber
        type.contains("mail") -> "mail" to p.flowNegotiation
        type.contains("call") -> "call" to p.amber
        else -> "history" to p.ter
    }

@Composable
fun FlowEventIcon(type: String) {
    val p = LocalNotesPalette.current
    val (name, color) = flowEventIcon(type, p)
    // The icon sits centered in a 30 dp circle filled with its own color at 10% alpha.
    Box(Modifier.size(30.dp).background(color.copy(alpha = .10f), CircleShape), Alignment.Center) {
        Symbol(name, 17, color)
    }
}

fun flowSymbol(flow: FlowRecord): String {
    val currency = flowCurrency(flow)
    return try {
        // The symbol is looked up the same way as in flowMoney, falling back to the currency code
        // when the code is unknown.
        Currency.getInstance(currency).getSymbol(Locale.forLanguageTag("es-MX"))
    } catch (_: IllegalArgumentException) {
        currency
    }
}
