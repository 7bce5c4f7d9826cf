/*
 * Two composables lay out parts of the meeting room: a header strip for an open side panel, and a
 * column of chips above conversation turns. Both take colours from LocalNotesPalette and report
 * user actions only through the act callback as RoomAct values, so the caller owns all state. The
 * strip's close icon sends RoomAct.Panel(null), so closing relies on the caller treating null as
 * no panel.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/** Header strip for an open side panel (chat or people), with a way back to the call. */
@Composable
fun PanelStrip(panel: PageControl, act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalNotesPalette.current
    Row(
        modifier.fillMaxWidth().heightIn(min = 46.dp).background(c.surface)
            .padding(start = 14.dp, end = WaTokens.Space.S4).testTag("meeting-panel"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any panel other than CHAT gets the people title, so a new PageControl value would show
        // it too unless this branch changes.
        val title = if (panel == PageControl.CHAT) {
            et("Chat de la reunión", "Meeting chat")
        } else {
            et("Personas en la reunión", "People in the meeting")
        }
        // weight(1f) gives the title the width left after the button and icon, and maxLines = 1
        // keeps the strip to one row near its 46dp minimum height.
        NText(title, 14, color = c.text, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
        // The copy-notice button appears only on the chat panel and sends RoomAct.CopyWarning.
        if (panel == PageControl.CHAT) {
            PrimaryButton(
                et("Copiar aviso", "Copy notice"),
                "campaign",
                { act(RoomAct.CopyWarning) },
                Modifier.testTag("meeting-warn-copy"),
                36,
                true,
            )
        }
        TouchIcon(
            "close",
            et("Volver a la llamada", "Back to the call"),
            Modifier.testTag("meeting-panel-close"),
            c.text,
            onClick = { act(RoomAct.Panel(null)) },
        )
    }
}

/** The text side: optional chips up top, turns filling the rest below. */
@Composable
fun TextSide(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    chips: Boolean = true,
    centerChips: Boolean = false,
) {
    val c = LocalNotesPalette.current
    Column(modifier.fillMaxWidth().background(c.canvas), horizontalAlignment = Alignment.Start) {
        // The top padding is used only when chips are shown; centerChips is passed on to RoomChips
        // unchanged.
        if (chips) RoomChips(model, act, Modifier.padding(top = WaTokens.Space.S6), centerChips)
        // weight(1f) gives the turns all height left below the chips; with chips = false they fill
        // the whole column.
        RoomTurns(model, act, Modifier.weight(1f))
    }
}
