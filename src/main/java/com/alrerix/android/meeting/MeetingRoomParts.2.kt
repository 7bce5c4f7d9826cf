/*
 * Builds the meeting room header in Compose: an exit glyph, a recording dot, the room name and an
 * optional one-line status text. Tapping exit dispatches a RoomAct.Open carrying whatever
 * exitSheet picks for the current stage. Every color is read from LocalNotesPalette during
 * composition, so the header follows the palette supplied by the surrounding theme.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.SkinSans

/**
 * A fixed set of four RoomStage values, so a membership check is a single lookup.
 */
val BEFORE =
    setOf(
        RoomStage.PERMISSION,
        RoomStage.OPENING,
        RoomStage.ENTRY,
        RoomStage.LOBBY,
    )

@Composable
private fun RoomHeader(
    model: MeetingRoomModel,
    dispatch: (RoomAct) -> Unit,
) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // exitSheet runs only when the glyph is tapped, using the stage held by the model from the
        // latest composition.
        IconGlyph(
            "exit",
            onClick = {
                dispatch(
                    RoomAct.Open(
                        exitSheet(model.stage),
                    ),
                )
            },
        )
        // weight(1f) gives this row all the width the exit glyph leaves over.
        Row(
            Modifier
                .weight(1f)
                .padding(start = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RecDot(model.recording, size = 8.dp)
            Spacer(Modifier.width(8.dp))
            Column {
                NText(
                    model.roomName,
                    size = 16,
                    weight = Weight.SEMI,
                    color = p.txt,
                    single = true,
                )
                // When truth is null, only the room name is shown.
                model.truth?.let {
                    TruthLine(s = it)
                }
            }
        }
    }
}

@Composable
private fun TruthLine(s: String) {
    val p = LocalNotesPalette.current
    val measurer = rememberTextMeasurer()
    // constraints.maxWidth is in pixels, the same unit as the measured width. For example, text
    // measuring 340 px in a 320 px box is shown at 11 instead of 12. The smaller size is not
    // re-measured, so maxLines = 1 keeps it to one line.
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        // Drop to a smaller size when the single line would not fit the available width.
        val scaled =
            measurer.measure(
                s,
                TextStyle(fontSize = 12.sp, fontFamily = SkinSans),
                softWrap = false,
                maxLines = 1,
            ).size.width >
                constraints.maxWidth
        NText(s, size = if (scaled) 11 else 12, color = p.ter, maxLines = 1)
    }
}

/**
 * A filled circle that uses onColor when on and the palette's ter color when off.
 */
@Composable
fun RecDot(
    on: Boolean,
    size: androidx.compose.ui.unit.Dp = 7.dp,
    onColor: Color = LocalNotesPalette.current.err,
) {
    val p = LocalNotesPalette.current
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (on) onColor else p.ter),
    )
}
