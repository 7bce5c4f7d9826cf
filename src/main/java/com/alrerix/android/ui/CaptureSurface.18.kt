/*
 * Builds the recovery card for an interrupted capture: a heading, a summary of the recording's
 * length and creation time, and a sideways-scrolling row of three actions. The summary reads the
 * creation time in the device's zone, then phrases it as today, yesterday or a dated form. Each
 * button passes the caller one string that joins an action keyword to the row id, so the caller
 * must split that form back apart.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.local.CaptureRow
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Content of the interrupted-capture surface: what was recovered and the actions
// the user can take on it. Actions are reported as "<action>:<row id>".
@Composable
private fun interruptedSurfaceContent(
    item: CaptureItem,
    palette: NotesPalette,
    onAction: (String) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol(name = "restore", size = 20, color = palette.primary)
            NText(ct(C.Recovered), size = 15, weight = FontWeight.SemiBold)
        }
        NText(recoveredDetail(item.row), size = 14, color = palette.sec, lineHeight = 21f)
        // Horizontal scrolling lets the three actions run past the edge on narrow screens instead
        // of being squeezed into the row width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PrimaryButton(
                label = ct(C.TranscribeNote),
                onClick = { onAction("recover-transcribe:${item.row.id}") },
                height = 48,
            )
            TextAction(label = { Text("Resume") }, onClick = { onAction("recover-resume:${item.row.id}") })
            TextAction(label = { Text("Keep audio") }, onClick = { onAction("recover-keep:${item.row.id}") })
        }
    }
}

// Describes a recovered capture: its length and when it was made, relative to today.
@Composable
private fun recoveredDetail(row: CaptureRow): String {
    val created = Instant.ofEpochMilli(row.createdAt).atZone(ZoneId.systemDefault())
    val time = DateTimeFormatter.ofPattern("HH:mm").format(created)
    // Today is taken in the same zone as the capture time, so both dates follow the local
    // calendar; a capture at 23:30 local time on the previous day reads as yesterday whatever its
    // UTC date.
    val today = LocalDate.now(created.zone)
    val date = created.toLocalDate()
    // Any date other than today or yesterday, including a future one, falls to the day-and-month
    // form in the first configured locale.
    val when_ = when (date) {
        today -> ct(C.TodayAt, time)
        today.minusDays(1) -> ct(C.YesterdayAt, time)
        else -> ct(C.DateAt, DateTimeFormatter.ofPattern("d MMM", LocalConfiguration.current.locales[0]).format(created), time)
    }
    return ct(C.RecoveredDetail, durationText(row.duration), when_)
}

@Composable
private fun durationText(millis: Long): String {
    // Integer division truncates: 119999 ms gives 1 minute, 59999 ms gives 59 seconds, and
    // anything under one second gives 0 seconds.
    return if (millis >= 60_000) {
        ct(C.Minutes, (millis / 60_000).toInt())
    } else {
        ct(C.Seconds, (millis / 1_000).toInt())
    }
}
