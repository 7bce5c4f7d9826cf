/*
 * Builds the meeting-room sheet pieces: a large tappable choice row and a confirmation sheet.
 * ConfirmSheet passes three slots to RoomSheet. The slots are an icon-and-title header, a row with
 * back and confirm actions, and the body text. Back sends RoomAct.SheetBack through act, and
 * confirm sends the RoomAct the caller supplied. Colours come from LocalNotesPalette and
 * NeuralTokens.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.Symbol

/**
 * A full-width card row, at least 56dp tall, with an icon tile beside a label and a detail line.
 * Tapping anywhere calls onClick. short picks the compact sizes: 10dp padding and a 38dp tile,
 * against 13dp padding and a 44dp tile.
 */
@Composable
private fun BigChoice(
    icon: String,
    tile: Color,
    ink: Color,
    label: String,
    detail: String,
    tag: String,
    short: Boolean,
    filled: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(Radius.card)
            .border(1.dp, palette.edge, Radius.card)
            .clickable(onClick = onClick)
            .semantics(mergeDescendants = true) {
                // mergeDescendants makes accessibility services treat the row as one button, so a
                // label "Join" with detail "Enter code" is read as "Join. Enter code".
                role = Role.Button
                contentDescription = "$label. $detail"
            }
            .testTag(tag)
            .padding(if (short) 10.dp else 13.dp),
        horizontalArrangement = Arrangement.spacedBy(13.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The tile is filled with the tile colour, and the symbol is drawn in ink at size 23
        // whatever tile size short selects.
        Box(
            modifier = Modifier.size(if (short) 38.dp else 44.dp).clip(Radius.row).background(tile),
            contentAlignment = Alignment.Center,
        ) {
            Symbol(icon, 23, ink, filled)
        }
        // weight(1f) gives the text column the width left after the tile and the 13dp gap. The 2dp
        // top padding applies only in the taller, non-short layout.
        Column(modifier = Modifier.weight(1f).padding(top = if (short) 0.dp else 2.dp)) {
            NText(label, 16, palette.text, FontWeight.SemiBold)
            NText(detail, 13, palette.ter, lineHeight = 18f)
        }
    }
}

/**
 * A confirmation sheet with an icon header, a body text and back / confirm actions.
 */
@Composable
private fun ConfirmSheet(
    name: String,
    icon: String,
    title: String,
    body: String,
    back: String,
    confirm: String,
    act: (RoomAct) -> Unit,
    action: RoomAct,
    danger: Boolean = false,
) {
    // Read once here and handed to the helpers, which take the palette as a parameter rather than
    // reading it themselves.
    val palette = LocalNotesPalette.current
    // Note that title goes both to RoomSheet and to the header slot. The trailing lambda runs with
    // a ColumnScope receiver, which is passed on as this.
    RoomSheet(
        name,
        title,
        act,
        scrollable = false,
        body = { confirmSheetBody(icon, palette, title) },
        back = { confirmSheetBack(back, danger, act, confirm, action) },
    ) { confirmSheetAction(body, palette, this) }
}

/**
 * Header: a 48dp circle in palette.hover holding the filled icon, followed by the given text in
 * semibold.
 */
@Composable
private fun confirmSheetBody(icon:String, palette:NotesPalette, extra:String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(palette.hover),
            contentAlignment = Alignment.Center,
        ) { Symbol(icon, 24, palette.sec, filled = true) }
        NText(extra, 16, palette.text, FontWeight.SemiBold)
    }
}

/**
 * The left pill always sends RoomAct.SheetBack. The confirm button takes the remaining width and
 * sends act. With danger set, it switches to dangerSoft with a danger border at 30% alpha;
 * otherwise it uses S2 with editorLine.
 */
@Composable
private fun confirmSheetBack(text:String, danger:Boolean, onAction: (RoomAct) -> Unit, confirm:String, act:RoomAct) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .clip(Radius.card)
                .clickable { onAction(RoomAct.SheetBack) }
                .padding(11.dp, 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("arrow_back", 11, NeuralTokens.confirmFg, filled = true)
            NText(text, 12, NeuralTokens.confirmFg, FontWeight.SemiBold)
        }
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(Radius.card)
                .background(if (danger) NeuralTokens.dangerSoft else NeuralTokens.S2)
                .border(1.dp, if (danger) NeuralTokens.danger.copy(alpha = 0.3f) else NeuralTokens.editorLine, Radius.card)
                .clickable { onAction(act) }
                .padding(11.dp, 6.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(confirm, 12, NeuralTokens.confirmFg, FontWeight.SemiBold)
        }
    }
}

/**
 * Draws the body text in the palette's tertiary colour, at size 12, inside the sheet's
 * ColumnScope.
 */
@Composable
    private fun confirmSheetAction(text:String, palette: NotesPalette, scope: ColumnScope) {
        scope.apply {
        NText(text, 12, palette.ter)
    }
}
