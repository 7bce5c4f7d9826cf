/*
 * Draws the meeting room's top bar as three slots: a left control, a centred platform title with a
 * live status line, and a right control. Each slot is chosen from the model's stage, its entry
 * step and whether live capture is running. Taps are not acted on here; each control only sends a
 * RoomAct to act.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/**
 * Stages before the user is inside the room; in any of them the left control closes the room
 * instead of minimizing it.
 */
private val BEFORE = setOf(RoomStage.PERMISSION, RoomStage.OPENING, RoomStage.ENTRY, RoomStage.LOBBY)

/** Header of the room. */
@Composable
fun RoomHeader(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    leave: Boolean = true,
    more: (() -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val before = model.stage in BEFORE
    // True only when the stage is INSIDE and entry is non-null with step AUDIO; a null entry
    // yields false. Since INSIDE is not in BEFORE, this never overlaps with before.
    val audioStep = model.stage == RoomStage.INSIDE && model.entry?.step == EntryStep.AUDIO
    // The OUT stage shows a fixed status text; every other stage derives it from the live state
    // through meetingTruth.
    val title = if (model.stage == RoomStage.OUT) {
        et("Fuera de la reunión", "Out of the meeting")
    } else {
        meetingTruth(model.live)
    }
    Row(
        modifier
            .fillMaxWidth()
            // The background also covers the status bar area.
            .background(p.canvas)
            .statusBarsPadding()
            // A floor, never a height: a font that renders taller still fits.
            .heightIn(min = 58.dp)
            .padding(start = WaTokens.Space.s4, end = WaTokens.Space.s4, top = WaTokens.Space.s8)
            .testTag("meeting-header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left edge: close before entering, leave at the audio step, minimize otherwise.
        when {
            before -> TouchIcon("close", et("Cerrar", "Close"), modifier = Modifier.testTag("meeting-close"), tint = p.text) {
                act(RoomAct.Close)
            }

            // Same icon, tag and action as the branch above, but the spoken label says leaving,
            // since the user is already in the meeting.
            audioStep -> TouchIcon("close", et("Salir de la reunión", "Leave the meeting"), modifier = Modifier.testTag("meeting-close"), tint = p.text) {
                act(RoomAct.Close)
            }

            // A fixed 48 dp blank holds the left slot when no control is shown.
            model.stage == RoomStage.OUT -> Spacer(Modifier.size(48.dp))
            else -> TouchIcon("keyboard_arrow_down", et("Minimizar", "Minimize"), modifier = Modifier.testTag("meeting-minimize"), tint = p.text) {
                act(RoomAct.Minimize)
            }
        }
        // Meeting title and the live status line.
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NText(et("Reunión de {0}", "{0} meeting", platformName(model.platform)), size = 15, color = p.text, weight = FontWeight.SemiBold, maxLines = 1)
            // Merged semantics with a polite live region let accessibility services announce the
            // dot and text together when they change, without interrupting current speech.
            Row(
                Modifier
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                    .testTag("meeting-truth"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The dot goes dark once the stage is OUT, even if live.capturing is still true.
                RecDot(active = model.live.capturing && model.stage != RoomStage.OUT)
                TruthLine(title)
            }
        }
        // Right edge: while in the call it leads out; outside, what is there.
        when {
            // Needs all three: leave allowed, an in-call stage, and not the audio step. At the
            // audio step the left icon already leaves, so this slot falls through to more or the
            // blank.
            leave && model.stage.inCall && !audioStep -> DangerButton(
                et("Salir", "Leave"),
                contentDescription = et("Salir de la reunión", "Leave the meeting"),
                modifier = Modifier.testTag("meeting-leave"),
                height = 36.dp,
            ) { act(if (model.live.capturing) RoomAct.ConfirmLeave else RoomAct.Leave) }
            more != null -> TouchIcon("more_horiz", et("Más", "More"), modifier = Modifier.testTag("meeting-more"), tint = p.text, onClick = more)
            else -> Spacer(Modifier.size(48.dp))
        }
    }
}
