/*
 * The lead mark of a note row: the note's own icon (an emoji the user picked) when it has one,
 * otherwise the row's symbol in the given ink.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.Note

/** [note]'s icon at [size], or the [icon] symbol tinted [color] when the note has none. */
@Composable
fun NoteLeadIcon(note: Note, icon: String, size: Int, color: Color) {
    val own = note.icon?.takeIf { it.isNotBlank() }
    if (own == null) {
        Symbol(icon, size, color)
        return
    }
    // The emoji is drawn a little smaller than the box so it sits inside the symbol's footprint.
    Box(Modifier.size(size.dp).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        NText(own, (size * 0.85f).toInt().coerceAtLeast(1), color)
    }
}
