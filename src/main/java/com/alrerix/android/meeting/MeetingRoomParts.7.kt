/*
 * Lays out the meeting room's top strip as a column: an optional drag handle, an optional
 * live-phrase row, then a row with recording dot, elapsed time, optional truth text, audio meters
 * and a trailing control. Every value shown is read from the MeetingRoomModel passed in, and act
 * is only handed to the default pause button. The grab and phrase flags switch the first two rows
 * on, while truth and trailing add text or replace the pause button.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.captureTime

// Clock strip: recording state, elapsed time, optional live phrase and truth text,
// audio meters and a trailing control (pause button unless another one is given).
@Composable
fun ClockStrip(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    grab: Boolean = true,
    phrase: Boolean = false,
    truth: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    // liveContent is only asked for when the phrase row will be drawn; otherwise line stays null
    // and is never used.
    val line = if (phrase) liveContent(model) else null
    Column(
        modifier
            .fillMaxWidth()
            .background(p.surface)
            .testTag("meeting-clock"),
    ) {
        // The handle is a fixed 36 by 4 dp rounded bar centred above the other rows, tinted with
        // the palette's ter colour.
        if (grab) {
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 3.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(WaTokens.Radius.r4))
                    .background(p.ter)
                    .testTag("meeting-grabber"),
            )
        }
        // The box keeps its 42 dp minimum height even when line is null, so the strip does not
        // jump when a phrase appears or disappears.
        if (phrase) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 42.dp)
                    .padding(start = 14.dp, top = WaTokens.Space.s4, end = WaTokens.Space.s12),
                contentAlignment = Alignment.CenterStart,
            ) {
                line?.let { LivePhrase(it, Modifier.fillMaxWidth()) }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .padding(start = 14.dp, end = WaTokens.Space.s8, bottom = WaTokens.Space.s2),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the dot and the time colour follow model.live.capturing, so the time dims to
            // ter whenever capture is off.
            RecDot(model.live.capturing)
            NText(
                captureTime(model.elapsedMs),
                size = 16,
                color = if (model.live.capturing) p.text else p.ter,
                weight = FontWeight.Medium,
                modifier = Modifier.testTag("meeting-time"),
                maxLines = 1,
                tabular = true,
                singleLine = true,
            )
            // The polite live region lets accessibility services announce changes to this text
            // without interrupting current speech.
            truth?.let {
                NText(
                    it,
                    size = 12,
                    color = p.ter,
                    modifier = Modifier
                        .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
                        .testTag("meeting-truth"),
                    maxLines = 1,
                )
            }
            // Taking weight 1f gives the meters all width left after the dot, time, truth text and
            // trailing control.
            BoxWithConstraints(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Number of meter bars per side that fit the free width, at most 11; too few shows none.
                var count = ((maxWidth - 52.dp) / 2f / 5.dp).toInt().coerceAtMost(11)
                // Worked example: maxWidth 200 dp gives (200 - 52) / 2 / 5 = 14.8, cut to 14 and
                // capped at 11; maxWidth 70 dp gives 1.8, cut to 1, which becomes 0.
                if (count < 2) count = 0
                // Below 44 dp of free width no meter row is drawn at all.
                if (maxWidth >= 44.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        OthersMeter(model, count)
                        MicMeter(model, count)
                    }
                }
            }
            // When trailing is given, its invoke returns Unit rather than null, so PauseButton is
            // drawn only when trailing is null.
            trailing?.invoke() ?: PauseButton(model, act)
        }
    }
}
