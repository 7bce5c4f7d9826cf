/*
 * Picks which in-room sheet to show from the model's current sheet and builds the "More" sheet.
 * MeetingSheets switches on model.sheet. MoreSheet either shows the recording options alone or a
 * two-tab sheet. The selected tab comes from model.sheet, and every tab change goes back through
 * act as RoomAct.Open, so the model, not local UI state, owns the selection. LinkButton is a
 * private text button drawn in an accent or muted style.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.alrerix.android.ui.L
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.SegmentedControl
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.t

/**
 * Shows the in-room sheet that matches the model's current sheet.
 */
@Composable
fun MeetingSheets(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
    when (model.sheet) {
        // NONE emits no composable, so no sheet is on screen in that state.
        RoomSheet.NONE -> Unit
        RoomSheet.TRANSCRIPT -> TranscriptSheet(model, act)
        RoomSheet.NOTES -> NotesSheet(model, act)
        // Both MORE values share one composable, which reads model.sheet again to decide the
        // active tab.
        RoomSheet.MORE, RoomSheet.MORE_RECORDING -> MoreSheet(model, act)
    }
}

/**
 * Button is at least the touch-target height and has button semantics; accent switches both colour
 * and font weight.
 */
@Composable
private fun LinkButton(label: String, accent: Boolean, modifier: Modifier = Modifier, description: String? = null, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    Box(
        modifier =
            modifier
                .heightIn(min = WaTokens.Height.touchTarget)
                .clip(Radius.control)
                .clickable(onClick = onClick)
                .semantics {
                    role = Role.Button
                    // With a description, the spoken text is label and description joined by a
                    // period, e.g. "Copy" and "Transcript" give "Copy. Transcript".
                    description?.let { contentDescription = "$label. $it" }
                }
                .padding(horizontal = WaTokens.Space.s12),
        contentAlignment = Alignment.Center,
    ) {
        NText(
            label,
            style = 14,
            color = if (accent) p.primary else p.ter,
            weight = if (accent) androidx.compose.ui.text.font.FontWeight.SemiBold else androidx.compose.ui.text.font.FontWeight.Medium,
        )
    }

}

@Composable
private fun MoreSheet(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
    val p = LocalNotesPalette.current
    if (model.stage != RoomStage.INSIDE && model.stage != RoomStage.NOT_RECORDING) {
        // Outside these stages only the recording options are offered, without tabs.
        RoomSheet(
            "more-tabs",
            et("Grabación", "Recording"),
            act,
            content = { RecordingOptions(model, act) },
        )
        // Returning here skips the tab row and the MeetingOptions branch entirely.
        return
    }
    // The selected tab is recomputed from the model on each recomposition, so opening
    // MORE_RECORDING directly lands on the Recording tab.
    val recording = model.sheet == RoomSheet.MORE_RECORDING
    val tabs = listOf(et("Reunión", "Meeting"), et("Grabación", "Recording"))
    RoomSheet(
        "more-tabs",
        et("Más", "More"),
        act,
        trailing = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = WaTokens.Space.s16, end = WaTokens.Space.s8, top = WaTokens.Space.s2, bottom = WaTokens.Space.s6),
                horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Index 1 maps to MORE_RECORDING and index 0 to MORE. Selecting a tab dispatches
                // Open, and this composable then recomposes with the new tab.
                SegmentedControl(
                    tabs,
                    selected = if (recording) 1 else 0,
                    onSelect = { act(RoomAct.Open(if (it == 1) RoomSheet.MORE_RECORDING else RoomSheet.MORE)) },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("meeting-more-tabs"),
                    height = 48,
                    spacing = 14,
                )
                // The close icon sits beside the tabs in the trailing row and dispatches
                // RoomAct.CloseSheet.
                TouchIcon("close", t(L.Close), Modifier.testTag("meeting-sheet-close"), onClick = { act(RoomAct.CloseSheet) }, tint = p.text)
            }
        },
        content = {
            if (recording) {
                RecordingOptions(model, act)
            } else {
                MeetingOptions(model, act)
            }
        },
    )
}
