/*
 * Renders one turn as a row, with the icon at the left and a column holding the text, the optional
 * original text and the optional time stamp.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol

/** One turn: icon beside its text, optional original text and time stamp. */
@Composable
private fun Turn(icon: String, text: String, at: String?, ink: Color, original: String? = null) {
    val p = LocalNotesPalette.current
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The 3 dp top padding lowers the icon toward the first text line, because the Row aligns
        // both children to the top.
        Box(Modifier.padding(top = 3.dp), contentAlignment = Alignment.TopStart) {
            Symbol(icon, 17, p.ter)
        }
        Column {
            NText(text, 15, ink, lineHeight = 21.3f)
            // A null original or stamp skips that line, so the column holds one to three lines.
            if (original != null) NText(original, 13, p.ter)
            // The stamp stays on one monospace line.
            if (at != null) NText(at, 11, p.ter, maxLines = 1, monospace = true)
        }
    }
}
