/*
 * Draws the meeting room's status strip and a modifier that moves the room between the FULL, MID
 * and TEXT levels. StateStrip shows a status line, plus a record-again button and a more menu that
 * appear only when their callbacks are given. levelSwitch turns vertical drags and taps into
 * RoomAct.Level events using the clamped next and previous helpers, and the caller's act handler
 * applies them.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

@Composable
fun StateStrip(
    text: String,
    modifier: Modifier = Modifier,
    action: Pair<String, () -> Unit>? = null,
    more: (() -> Unit)? = null
) {
    val p = LocalNotesPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .background(p.surface)
            .padding(horizontal = 14.dp, vertical = WaTokens.Space.S6)
            .testTag("meeting-state"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8)
    ) {
        // Status text is announced politely to accessibility services when it changes.
        Row(
            Modifier.weight(1f).semantics(true) { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8)
        ) {
            // The parent semantics(true) merges its children, so the dot and the text are
            // announced as one node. The text's weight fills the width left over in that group.
            RecDot(false); NText(text, size = 13, color = p.sec, modifier = Modifier.weight(1f))
        }
        // The label and the handler come as one pair, so a null pair hides the button entirely.
        action?.let { (label, click) ->
            PrimaryButton(
                label,
                "radio_button_checked",
                click,
                Modifier.testTag("meeting-record-again"),
                36,
                true
            )
        }
        // When more is null no icon is composed, so spacedBy leaves no gap for it.
        more?.let { click ->
            TouchIcon(
                name = "more_horiz",
                desc = et("Más", "More"),
                modifier = Modifier.testTag("meeting-more"),
                tint = p.text,
                onClick = { click() }
            )
        }
    }
}

/**
 * Steps toward text: FULL goes to MID, MID goes to TEXT, and TEXT stays TEXT, so repeated calls
 * stop at the end and never wrap around.
 */
fun RoomLevel.next() =
    when (this) { RoomLevel.FULL -> RoomLevel.MID; RoomLevel.MID, RoomLevel.TEXT -> RoomLevel.TEXT }

/**
 * Mirrors next: TEXT goes to MID, MID goes to FULL, and FULL stays FULL.
 */
fun RoomLevel.previous() =
    when (this) { RoomLevel.TEXT -> RoomLevel.MID; RoomLevel.MID, RoomLevel.FULL -> RoomLevel.FULL }

// Vertical swipe beyond 24dp moves between levels; a tap advances to the next level.
@Composable
fun Modifier.levelSwitch(level: RoomLevel, act: (RoomAct) -> Unit): Modifier {
    val density = LocalDensity.current
    // Drag amounts arrive in pixels, so the threshold is converted to pixels too. At density 2.0
    // it is 48px.
    val threshold = with(density) { 24.dp.toPx() }
    // Keyed on level so the detector restarts when the level changes. Otherwise the lambda would
    // keep calling next() and previous() on the old level.
    val gesture = pointerInput(level) {
        // Net signed drag, reset at each drag start, where upward is negative. With a 48px
        // threshold, an upward drag of 60px gives -60 and requests next(). A drag of exactly 48px
        // does nothing because both tests are strict.
        var total = 0f
        detectVerticalDragGestures(onDragStart = { total = 0f }, onDragEnd = {
            when { total < -threshold -> act(RoomAct.Level(level.next())); total > threshold -> act(RoomAct.Level(level.previous())) }
        }) { _, amount -> total += amount }
    }
    // A tap at TEXT still sends Level(TEXT), because next() does not move past TEXT.
    return gesture.clickable(onClickLabel = et("Más texto o más video", "More text or more video"), role = Role.Button) { act(RoomAct.Level(level.next())) }
}
