/*
 * One slot of a board lane: a full-width column that carries the item's placement motion, with a
 * little extra room above the lane's first slot and below its last.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Lays out [content] as one lane slot; [first] and [last] add the lane's edge room. */
@Composable
fun LaneSection(
    first: Boolean,
    last: Boolean,
    motion: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        motion
            .fillMaxWidth()
            .padding(top = if (first) 8.dp else 0.dp, bottom = if (last) 8.dp else 0.dp),
        content = content,
    )
}
