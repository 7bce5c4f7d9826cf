/*
 * One row of a reorder list (folders, pinned entries): the entry's name with move-up and
 * move-down buttons. The buttons hand a direction of -1 or +1 to move; the first row cannot go up
 * and the last cannot go down. Screen readers hear the row's position among [keys].
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/**
 * The row tagged [tag] for [name] at [index]; [count] is the last index among the siblings whose
 * ids are [keys], and [move] receives -1 (up) or +1 (down).
 */
@Composable
fun ReorderRow(
    tag: String,
    name: String,
    index: Int,
    count: Int,
    keys: List<String>,
    move: (Int) -> Unit,
) {
    val p = LocalNotesPalette.current
    val position = et("{0} de {1}", "{0} of {1}", index + 1, keys.size)
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 16.dp)
            .semantics { stateDescription = position }
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("drag_indicator", 20, p.ter)
        NText(name, 15, maxLines = 1, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
        TouchIcon("arrow_upward", et("Subir", "Move up"), enabled = index > 0, onClick = { move(-1) })
        TouchIcon("arrow_downward", et("Bajar", "Move down"), enabled = index < count, onClick = { move(1) })
    }
}
