/*
 * Renders release notes as a Compose page. An empty list shows a single message, and otherwise
 * each release gets a tagged column with its version, its date and a bullet line per change.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun WhatsNewPage(releases: List<Release>) {
    val p = LocalNotesPalette.current

    // No return follows this message, but the loop below draws nothing for an empty list.
    if (releases.isEmpty()) {
        NText(
            et(
                "No hay novedades guardadas en esta versión.",
                "This version has no release notes.",
            ), 14, p.ter,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 14.dp),
        )
    }

    for (release in releases) {
        Column(
            Modifier.padding(start = 20.dp, end = 20.dp, top = 14.dp)
                .testTag("whats-new-${release.version}"),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                NText(release.version, 16, weight = FontWeight.SemiBold)
                // Dates that don't parse as ISO days are shown as written.
                NText(
                    runCatching {
                        // A day string becomes the epoch millis of its UTC midnight before
                        // formatDay gets it. Any parse exception makes the line show the raw text
                        // instead.
                        LocalDate.parse(release.date).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
                    }.getOrNull()?.let { formatDay(it, false, true) } ?: release.date,
                    12, p.ter,
                )
            }
            // Each change gets its own bullet line, in the order parse appended them.
            for (c in release.changes) NText("• $c", 14, p.sec, lineHeight = 21f)
        }
    }
}
