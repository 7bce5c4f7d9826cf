/*
 * Renders a meeting room's notes field. It keeps a local copy of the text, reports every edit
 * through act as RoomAct.NotesChanged, and takes on model.notes only when the model's value
 * differs from that copy. Focus drives the look: a dashed track outline and a dim icon at rest,
 * then a solid primary border, a tighter end padding and a Done button while focused. Focus is
 * cleared when the keyboard hides, when a sheet opens, or when Done is tapped. Done with non-blank
 * text briefly shows a line saying where the note goes.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.localNotesPalette
import com.alrerix.android.ui.skinSans
import kotlinx.coroutines.delay

/**
 * The room's notes area: a rounded field with a dashed outline at rest and a
 * solid outline in the notes accent while focused, a pencil icon, a text
 * input, and a "Done" action that appears while it's focused.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RoomNotes(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    hint: String = notesHint(),
    modifier: Modifier = Modifier,
) {
    val palette = localNotesPalette.current
    // Seeded once from model.notes, then remembered, so typing updates the field at once without
    // waiting for the model to echo the value back.
    var text by remember { mutableStateOf(model.notes) }
    // Don't echo the field's own writes back.
    LaunchedEffect(model.notes) { if (model.notes != text) text = model.notes }
    var focused by remember { mutableStateOf(false) }
    // After "Done", say where the note lives for a short while.
    var told by remember { mutableStateOf(false) }
    // Runs again whenever told changes: on true it waits 2500 ms and resets it, which hides the
    // line below; on false it does nothing.
    LaunchedEffect(told) {
        if (told) {
            delay(2500)
            told = false
        }
    }
    val focusManager = LocalFocusManager.current
    // When the keyboard closes while the field is focused, clear focus too.
    val imeVisible = WindowInsets.isImeVisible
    // Records that the keyboard was up, so focus is cleared only on a change from shown to hidden.
    // If the keyboard never appeared, for example with a hardware keyboard, the field keeps its
    // focus.
    var imeSeen by remember { mutableStateOf(false) }
    // Keyed on both values, so it also runs when focus changes. While imeSeen is false, focusing
    // the field with the keyboard still closed does nothing.
    LaunchedEffect(imeVisible, focused) {
        if (imeVisible) imeSeen = true
        else if (imeSeen) { imeSeen = false; if (focused) focusManager.clearFocus() }
    }
    // A sheet opening while typing takes the focus away from the field.
    LaunchedEffect(model.sheet) {
        // Fires only when the sheet value is something other than NONE; going back to NONE does
        // not give focus back to the field.
        if (model.sheet != RoomSheet.NONE && focused) focusManager.clearFocus()
    }
    val shape = RoundedCornerShape(WaTokens.Radius.R12)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S4)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                // Dashed when idle; solid once editing.
                .then(
                    if (focused) {
                        // The same primary colour as the cursor brush, so border and caret match
                        // while editing.
                        Modifier.border(1.dp, palette.primary, shape)
                    } else {
                        // Drawn behind the row's content inside the clipped shape. The corner
                        // radius is a literal 12.dp, separate from WaTokens.Radius.R12 used for
                        // the clip, so changing one means checking the other. The dash pattern is
                        // 4 dp drawn and 3 dp skipped.
                        Modifier.drawBehind {
                            drawRoundRect(
                                color = palette.track,
                                cornerRadius = CornerRadius(12.dp.toPx()),
                                style = Stroke(
                                    width = 1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(
                                        floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                    ),
                                ),
                            )
                        }
                    },
                )
                .padding(start = 11.dp, top = 9.dp, end = if (focused) WaTokens.Space.S2 else 11.dp, bottom = 9.dp)
                .testTag("meeting-notes"),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is tinted with palette.text while editing and palette.ter at rest,
            // following the same focus flag as the outline.
            Symbol("edit_note", 18, if (focused) palette.text else palette.ter)
            BasicTextField(
                value = text,
                onValueChange = {
                    text = it
                    act(RoomAct.NotesChanged(it))
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 24.dp)
                    .onFocusChanged { focused = it.isFocused }
                    .semantics { contentDescription = hint }
                    .testTag("meeting-notes-field"),
                textStyle = TextStyle(color = palette.text, fontSize = 14.sp, fontFamily = skinSans),
                cursorBrush = SolidColor(palette.primary),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint shows only while the local text is empty. It shares the
                        // CenterStart alignment with the field, so it sits where the cursor
                        // starts, and field() is drawn after it, on top.
                        if (text.isEmpty()) {
                            androidx.compose.material3.Text(
                                hint,
                                color = palette.dim,
                                fontSize = 14.sp,
                                fontFamily = skinSans,
                            )
                        }
                        field()
                    }
                },
            )
            // Done exists only while focused. Clearing focus in its handler also removes it on the
            // next composition.
            if (focused) {
                com.alrerix.android.ui.TouchIcon(
                    "check", et("Listo", "Done"),
                    tint = palette.primary,
                    onClick = {
                        // Leave the field.
                        focusManager.clearFocus()
                        // Only a non-blank note gets the "where it lives" line.
                        told = text.isNotBlank()
                    },
                    modifier = Modifier.testTag("meeting-notes-done"),
                )
            }
        }
        // Also needs the field to be unfocused: refocusing within the 2.5 s hides the line at
        // once, while the timer still resets told in the background.
        if (told && !focused) {
            com.alrerix.android.ui.NText(
                et("Va a la nota, bajo «Mis notas»", "Goes to the note, under “My notes”"),
                12,
                palette.ter,
                modifier = Modifier.padding(start = WaTokens.Space.S4).testTag("meeting-notes-where"),
                maxLines = 1,
            )
        }
    }
}
