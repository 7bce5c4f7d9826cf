/*
 * The small pieces of an assistant history row: the selection check shown while choosing chats,
 * the trailing origin line with its turn count, the awaiting dot, and when the chat last changed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A checked circle when [marked], an empty one otherwise, in the primary colour. */
@Composable
fun HistorySelectCheck(marked: Boolean, p: NotesPalette) {
    Symbol(if (marked) "check_circle" else "radio_button_unchecked", size = 22, color = p.primary)
}

/** The row's origin ([meeting]: its note or space) with its [turns], and the awaiting line. */
@Composable
fun HistoryRowTrailing(awaiting: Boolean, p: NotesPalette, meeting: String, turns: Int) {
    Column(horizontalAlignment = Alignment.End) {
        HistoryOriginLine(meeting, turns, p, awaiting)()
    }
}

/** The 8dp warning-coloured dot of a chat that waits for an approval. */
@Composable
fun AwaitingDot(p: NotesPalette) {
    Box(Modifier.size(8.dp).clip(CircleShape).background(p.warn))
}

/** When a chat last changed ([at], epoch ms), in the relative wording of the lists. */
fun chatWhen(at: Long): String = flowAgo(at, RelativeClock.now())
