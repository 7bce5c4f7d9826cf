/*
 * Builds the item content for a lazy list of trash entries: each item is cast to TrashEntry and
 * drawn by TrashRow, with rows' size for segment.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

fun TrashTabItem(
    items: List<Any>,
    rows: List<Any>,
    model: ActivityScreenModel,
    actions: ActivityActions,
    state: ActivityState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index] as TrashEntry
    TrashRow(
        entry = entry,
        modifier = Modifier.animateItem().segment(index, rows.size),
        now = model.now,
        actions = actions,
        state = state,
    )
}
