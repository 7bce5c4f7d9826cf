/*
 * Builds the trailing cluster of a tree row, left to right: an optional count pill, optional
 * caller content, then a fixed slot that shows a "more" icon only when a handler is given.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun treeRowContent(
    badgeCount: Int?,
    trailing: (@Composable () -> Unit)?,
    onMore: (() -> Unit)?,
    palette: NotesPalette,
    label: String,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        badgeCount?.let { CountPill(it) }
        trailing?.invoke()
        // The 28dp box is laid out even when onMore is null, so rows with and without the menu
        // keep the same width.
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            onMore?.let {
                // Unbounded wrapping lets the icon measure larger than the 28dp slot instead of
                // being held to its size.
                Box(Modifier.wrapContentSize(unbounded = true)) {
                    TouchIcon(
                        icon = "more_horiz",
                        contentDescription = label,
                        tint = palette.ter,
                        size = 18,
                        onClick = it,
                    )
                }
            }
        }
    }
}
