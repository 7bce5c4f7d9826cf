/*
 * Draws a usage panel from per-day credit totals and a list of charges. UsageBars scales one bar
 * per day against the highest day and then writes a caption giving the date range and, when any
 * day is above zero, the peak day. UsageCategories passes the charges through spendTotals into
 * CategoryBars. UsageCharges shows one row per charge with its day, its local short time and its
 * rounded cost.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

// This excerpt is one part of the usage page of the plan screens. It holds the
// composable content of the usage cards: the daily bars with their caption, the
// category bars, and the list of individual charges. The other parts of the file
// declare the members listed here, which this part uses:
//   @Composable fun creditActionLabel(action: String): String
//   fun spendTotals(charges: List<CreditCharge>): List<Pair<String, Double>>
//   @Composable private fun CategoryBars(list: List<Pair<String, Double>>)

@Composable
private fun ColumnScope.UsageBars(days: List<LocalDate>, zone: ZoneId, palette: NotesPalette, totals: Map<LocalDate, Double>, today: LocalDate) {
    // Highest daily total, or 1 when no day is above zero, so bar heights never divide by zero.
    val maxValue = days.maxOfOrNull { totals[it] ?: 0.0 }?.takeIf { it > 0 } ?: 1.0
    Row(
        Modifier.fillMaxWidth().height(64.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        days.forEach { day ->
            val value = totals[day] ?: 0.0
            // The height fraction is the value over maxValue, floored at 0.04 so empty days still
            // show a stub. For example, 30 of 120 gives 0.25 and 0 gives 0.04.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight((value / maxValue).toFloat().coerceIn(0.04f, 1f))
                    .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                    .background(if (day == today) palette.primary else palette.primary.copy(alpha = .4f)),
            )
        }
    }
    // maxByOrNull returns the first of any tied days. The takeIf drops the peak when every day is
    // zero, which leaves peakNote empty.
    val peak = days.maxByOrNull { totals[it] ?: 0.0 }
        ?.takeIf { (totals[it] ?: 0.0) > 0 }
    // This needs days to be non-empty, because first() and last() are called on it.
    val range = days.first().atStartOfDay(zone).toInstant().toEpochMilli().formatDay(false) + " " +
        et("a", "to") + " " +
        days.last().atStartOfDay(zone).toInstant().toEpochMilli().formatDay(false)
    val peakNote = peak?.let {
        // getValue cannot miss here, since peak is only set when totals holds a positive value for
        // that day.
        val credits = Math.round(totals.getValue(it)).formatCredits()
        // Only today and the day before get relative words. Any older peak falls through to its
        // formatted date.
        val whenText = when (it) {
            today -> et("hoy", "today")
            today.minusDays(1) -> et("ayer", "yesterday")
            else -> et("el {0}", "on {0}", it.atStartOfDay(zone).toInstant().toEpochMilli().formatDay(false))
        }
        // The template puts credits at {0} and whenText at {1}, so the argument order differs from
        // the reading order.
        et(" · el día más alto fue {1}: {0} créditos", " · the highest day was {1}: {0} credits", credits, whenText)
    }.orEmpty()
    NText(range + peakNote, 11, palette.ter)
}

@Composable
private fun ColumnScope.UsageCategories(charges: List<CreditCharge>) {
    CategoryBars(spendTotals(charges))
}

@Composable
private fun UsageCharges(charges: List<CreditCharge>) {
    charges.forEach { charge ->
        val timestamp = DateFormat.getTimeInstance(
            DateFormat.SHORT,
            LocalConfiguration.current.locales[0],
        ).format(Date(charge.at))
        SettingsRow(
            null,
            creditActionLabel(charge.action),
            charge.at.formatDay(false) + " · " + timestamp,
        ) {
            // A charge of 0.3 rounds to 0 and is raised to show −1. A charge of 2.5 shows −3.
            NText("−${Math.round(charge.credits).coerceAtLeast(1).formatCredits()}", size = 14, weight = FontWeight.SemiBold)
        }
    }
}
