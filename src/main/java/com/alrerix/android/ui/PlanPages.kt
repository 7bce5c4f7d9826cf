/*
 * Formats values for the plan pages. It maps credit actions to display labels and renders cent
 * amounts as currency text in the device locale. It counts how many days a balance runs short
 * before the next reset. It also parses ISO-8601 timestamps into epoch milliseconds, giving 0 on
 * failure, and declares a composition local for a cloud storage loader that throws unless a value
 * is provided.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import com.alrerix.android.documents.CloudStorage
import java.text.NumberFormat
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Currency
import java.util.Locale

/**
 * One day in milliseconds (86,400,000), the unit for the ceiling division in daysShort.
 */
private const val DAY = 24L * 60L * 60L * 1000L

const val PLAY_PLAN_WEB = "play-plan-web"

/** Loader used to obtain the cloud storage for a context. */
private val LocalCloudStorageLoad: ProvidableCompositionLocal<suspend (Context) -> CloudStorage> =
    staticCompositionLocalOf { error("No cloud storage loader provided") }

/** Epoch milliseconds from an ISO-8601 timestamp, or 0 when missing or unparsable. */
private fun instant(raw: String?): Long = raw?.let { text ->
    runCatching { OffsetDateTime.parse(text).toInstant().toEpochMilli() }
        .recoverCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
} ?: 0L

/**
 * Any category not listed gets the generic other-actions label.
 */
@Composable
fun creditActionLabel(action: String): String = when (spendCategory(action)) {
    "live_meeting" -> et("Reuniones", "Meetings")
    "read_aloud" -> et("Lectura en voz alta", "Read aloud")
    "translation" -> et("Traducción", "Translation")
    "dictation" -> et("Dictado", "Dictation")
    "file_transcription" -> et("Archivos", "Files")
    "documents" -> et("Documentos escaneados", "Scanned documents")
    "assistant" -> et("Asistente", "Assistant")
    "debt_payment" -> et("Pago de saldo pendiente", "Pending balance payment")
    else -> et("Otras acciones", "Other actions")
}

/** Money formatted with the chosen currency and the device locale. */
@Composable
private fun money(cents: Int, currency: String?, decimals: Boolean): String {
    val symbol = runCatching {
        // A null currency falls back to usd, and an unknown code makes getInstance throw, which
        // yields "$".
        Currency.getInstance((currency ?: "usd").uppercase()).getSymbol(Locale.US)
    }.getOrDefault("$")
    val fmt = NumberFormat.getNumberInstance(LocalConfiguration.current.locales[0]).apply {
        // Whole amounts drop the fraction unless decimals is set, so 1200 cents gives "$12" and
        // 1250 gives "$12.50".
        val fraction = if (decimals || cents % 100 != 0) 2 else 0
        minimumFractionDigits = fraction
        maximumFractionDigits = fraction
    }
    // The symbol always goes in front, whatever the locale's usual placement.
    return symbol + fmt.format(cents / 100.0)
}

/**
 * Days between the balance running out and the next reset, rounded up and at least one;
 * null when the balance does not run out or no reset is known.
 */
fun daysShort(usage: AccountUsage, now: Long): Int? {
    val runsOut = usage.runsOutOn(now) ?: return null
    if (usage.nextResetAt <= 0) return null
    // Rounds up: a reset 2.5 days after run-out gives 3 days. A reset on or before run-out gives 0
    // or less, which is raised to 1.
    return ((usage.nextResetAt - runsOut + DAY - 1) / DAY).toInt().coerceAtLeast(1)
}
