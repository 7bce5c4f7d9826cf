/*
 * Two small Compose pieces colored from LocalNotesPalette: a one-row header bar, and a chat bubble
 * whose side and fill depend on whether the line is the user's own.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A header bar with an icon, a title, an optional subtitle and optional trailing content. */
@Composable
fun StageBar(icon: String, title: String, sub: String? = null, trailing: (@Composable () -> Unit)? = null) {
    val p = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().background(p.raised).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol(icon, 20, p.sec)
        // Weight 1f gives the text column all width left after the icon and trailing content,
        // pinning the trailing slot to the end.
        Column(Modifier.weight(1f)) {
            NText(title, 14, weight = FontWeight.SemiBold, maxLines = 1)
            // With a null subtitle the column holds only the title.
            if (sub != null) NText(sub, 12, color = p.ter, maxLines = 1)
        }
        trailing?.invoke()
    }
}

/** A chat line, aligned to the end when [mine]. */
@Composable
fun ChatLine(text: String, mine: Boolean) {
    val p = LocalNotesPalette.current
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        NText(
            text,
            14,
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(Radius.row)
                .background(if (mine) p.tint else p.raised)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
