/*
 * Renders the meeting room's round icon buttons. PauseButton reads the live paused flag to choose
 * the icon, the spoken label and which RoomAct to send, then hands drawing to RoundButton.
 * RoundButton draws a circle colored from LocalNotesPalette inside a larger touch area, with an
 * optional count badge. LocalRoomLevels passes RoomLevels down the composition.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/**
 * Static local: reads are not tracked, so providing a new value recomposes the whole subtree under
 * the provider; without a provider, each read gets a fresh RoomLevels().
 */
val LocalRoomLevels = staticCompositionLocalOf<RoomLevels> { RoomLevels() }
@Composable
fun PauseButton(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
    // One snapshot drives icon, label and action together, so a press while paused always sends
    // Resume, and one while recording sends Pause.
    val paused = model.live.paused
    RoundButton(
        icon = if (paused) "play_arrow" else "pause",
        description = if (paused) {
            et("Seguir grabando", "Resume recording")
        } else {
            et("Pausar la grabación", "Pause the recording")
        },
        tag = "meeting-pause",
        filled = true,
    ) { act(if (paused) RoomAct.Resume else RoomAct.Pause) }
}
@Composable
fun RoundButton(
    icon: String,
    description: String,
    tag: String,
    filled: Boolean = false,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // The outer 48dp box is the touch target and holds the click and semantics; the inner 36dp
    // circle is only visual.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(role = Role.Button, onClickLabel = description, onClick = onClick)
            .semantics { contentDescription = description }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(p.raised)
                .border(1.dp, p.edge, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Symbol(icon, size = 19, tint = p.text, filled = filled) }
        // Zero or negative counts draw no badge.
        if (badge > 0) {
            // Fixed 18dp height with an 18dp minimum width keeps one digit round; longer counts
            // widen it into a pill, e.g. 5 gives an 18x18 circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = WaTokens.Space.s2)
                    .defaultMinSize(minWidth = 18.dp).height(18.dp)
                    .clip(CircleShape).background(p.primary)
                    .padding(horizontal = WaTokens.Space.s4),
                contentAlignment = Alignment.Center,
            ) {
                // The count is shown in full with no cap, so 120 shows as "120".
                NText(
                    badge.toString(),
                    11,
                    p.onPrimary,
                    FontWeight.SemiBold,
                    null,
                    1,
                    0f,
                    0f,
                    null,
                    null,
                    true,
                )
            }
        }
    }
}
