/*
 * Renders a compact bar for an in-progress capture with a status dot, a title carrying the elapsed
 * duration, a state line, a pause/resume button and an open button. All user actions leave through
 * the single action callback: the text area and the open pill both send "open-recording", while
 * the pause button hands the callback and the item to captureMiniBarPauseClick. The item's paused
 * flag drives the dot color, the button glyph, its label and the meta text together, so they
 * always agree.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureItem

@Composable
fun CaptureMiniBar(item: CaptureItem?, action: (String) -> Unit, modifier: Modifier = Modifier, noteTitle: String = "") {
    // A null item draws nothing, so callers can place the bar without checking for an active
    // capture first.
    if (item == null) return
    val labelOpen = ct(C.Open)
    // This one label serves as both the click label and the content description of the pause
    // button, so accessibility services announce the action a tap will perform.
    val labelPause = ct(if (item.paused) C.Resume else C.Pause)
    // Status dot: quiet ink while paused, the error tint while recording.
    val dotColor = if (item.paused) miniQuietInk(LocalNotesPalette.current.inverse) else LocalNotesPalette.current.inverse.err
    val row = item.row
    Row(
        modifier
            .fillMaxWidth()
            .testTag("capture-mini-bar")
            .clip(RoundedCornerShape(16.dp))
            .background(BrandInk.snack)
            .padding(start = 14.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(dotColor))
        // Title and meta text; tapping this area opens the recording.
        Column(
            Modifier
                .weight(1f)
                .heightIn(min = 56.dp)
                .clickable(onClickLabel = labelOpen) { action("open-recording") }
                .padding(start = 4.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            // The title joins the meeting label with the formatted duration of item.row; one line
            // keeps the bar's height stable as the duration text grows.
            NText(
                ct(C.Meeting) + " · " + captureTime(row.duration),
                size = 14,
                color = BrandInk.snackInk,
                weight = FontWeight.SemiBold,
                lines = 1,
            )
            // Recording state and the attached note title, blank parts skipped.
            val meta = listOf(
                ct(if (item.paused) C.Paused else C.KeepsRecording),
                noteTitle,
            ).filter { it.isNotBlank() }.joinToString(" · ")
            // When paused with noteTitle "Standup", this reads as the paused label, then " ·
            // Standup". With the default empty title only the state label remains, and no trailing
            // separator is left.
            NText(meta, size = 12, color = miniQuietInk(LocalNotesPalette.current.inverse), lines = 1)
        }
        // Pause/resume — glyph flips with state, labelled for it. The glyph
        // sits on a translucent chip of the ink color.
        Box(
            Modifier
                .size(48.dp)
                .clickable(onClickLabel = labelPause) { captureMiniBarPauseClick(action, item) }
                .semantics { contentDescription = labelPause },
            contentAlignment = Alignment.Center,
        ) {
            // The outer 48dp box sets the touch target and this 40dp chip is only the visible
            // part, so taps just outside the chip still register.
            Box(
                Modifier.size(40.dp).clip(CircleShape).background(BrandInk.snackInk.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The glyph shows the action a tap would take: play while paused, pause while
                // recording.
                Symbol(if (item.paused) "play_arrow" else "pause", size = 22, color = BrandInk.snackInk, filled = true)
            }
        }
        // Open — a filled pill in the ink color.
        Box(
            Modifier.heightIn(min = 48.dp).clickable(onClickLabel = labelOpen) { action("open-recording") },
            contentAlignment = Alignment.Center,
        ) {
            // The outer box keeps the touch area at least 48dp tall, and the 20dp corners on a
            // 40dp height give the pill fully rounded ends.
            Box(
                Modifier
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(BrandInk.snackInk)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The label uses the bar's background color on the ink pill, so the button shows
                // the bar's colors reversed.
                NText(labelOpen, size = 13, color = BrandInk.snack, weight = FontWeight.SemiBold)
            }
        }
    }
}
