/*
 * One note of the library list while notes are being chosen: a check that shows whether the note
 * is selected, its title and date, and a more button for its actions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alrerix.android.net.Note

/**
 * The row of [note] with its [date]; a selected row is tinted. A tap runs [onClick] (the selection
 * toggle), and a long press or the more button run [onActions].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LibraryNoteRow(
    note: Note,
    date: String,
    selected: Boolean,
    onClick: () -> Unit,
    onActions: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selected) palette.tint else Color.Transparent)
            .semantics { this.selected = selected }
            .combinedClickable(onClick = onClick, onLongClick = onActions)
            .padding(start = 20.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(if (selected) "check_circle" else "radio_button_unchecked", 21, palette.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            NText(displayTitle(note.title), 14, maxLines = 1)
            NText(date, 12, palette.ter, maxLines = 1)
        }
        TouchIcon("more_horiz", t(L.More), size = 19, onClick = onActions)
    }
    HorizontalDivider(color = palette.alt)
}
