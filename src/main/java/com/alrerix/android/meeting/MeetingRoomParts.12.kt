/*
 * Builds two pieces of the meeting room screen: a row with the photo button and the pause control,
 * and a horizontally scrolling row of chips for translation, original text and asking AI. Neither
 * composable holds state of its own. Each reads the MeetingRoomModel and reports every tap only by
 * calling act with a RoomAct.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LibraryChip
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

// This excerpt holds the layer buttons and the room chips of the meeting room screen.
// Members used here but declared in other parts of the class:
//   fun PauseButton(model: MeetingRoomModel, act: (RoomAct) -> Unit)
//   fun RoundButton(icon: String, label: String, testTag: String, active: Boolean, count: Int, onClick: () -> Unit)
//   private fun AskChip(onClick: () -> Unit)

/** Photo and pause buttons in a row. */
@Composable
fun LayerButtons(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button receives model.photos as its count, and a tap sends RoomAct.Photo.
        RoundButton(
            "add_a_photo",
            et("Tomar una foto de la reunión", "Take a photo of the meeting"),
            "meeting-photo",
            count = model.photos,
        ) { act(RoomAct.Photo) }
        // PauseButton gets the same model and act, so it reads and reports through the same
        // channel as the photo button.
        PauseButton(model, act)
    }
}

/** The transcript chip row, scrolling horizontally when it does not fit. */
@Composable
fun RoomChips(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    /** Centre the row instead of aligning it to the start. */
    center: Boolean = false,
) {
    // Because the non-centred row is at least maxWidth wide, contentAlignment only changes the
    // layout when center is true and the chips are narrower than the box.
    BoxWithConstraints(modifier = modifier.fillMaxWidth(), contentAlignment = if (center) Alignment.Center else Alignment.CenterStart) {
        // When not centred, the row spans at least the full available width.
        val fit = if (center) 0.dp else maxWidth
        // widthIn comes before horizontalScroll, so the minimum applies to the visible viewport.
        // Padding comes after it, so the padding scrolls with the chips. For example, with a 360dp
        // box and chips needing 500dp, the row is 360dp wide and scrolls by 140dp.
        Row(
            modifier = Modifier
                .widthIn(min = fit)
                .horizontalScroll(rememberScrollState())
                .padding(start = 14.dp, top = WaTokens.Space.s2, end = 14.dp, bottom = WaTokens.Space.s8),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is built from target, but the selected state comes from targetCode. Both
            // are read separately from model.options.
            LibraryChip(
                label = model.options.target?.let { et("Traducir a {0}", "Translate to {0}", it) }
                    ?: et("Traducir", "Translate"),
                selected = model.options.targetCode != null,
                icon = "translate",
                maxChars = 40,
            ) { act(RoomAct.Translate) }
            // The chip shows model.original as its selected state, and a tap sends
            // RoomAct.ToggleOriginal.
            LibraryChip(
                label = et("Ver original", "See original"),
                selected = model.original,
                icon = "subject",
                maxChars = 40,
            ) { act(RoomAct.ToggleOriginal) }
            // AskChip has no model input; it only reports RoomAct.AskAi.
            AskChip { act(RoomAct.AskAi) }
        }
    }
}
