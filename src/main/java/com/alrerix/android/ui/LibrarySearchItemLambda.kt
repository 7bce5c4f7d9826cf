/*
 * Draws one search result row in a lazy list: the row at the index is marked focused when the
 * index equals state.focusedResult.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal class LibrarySearchItemLambda(
    private val items: List<SearchRow>,
    private val state: LibraryState,
    private val rows: List<SearchRow>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        // The segment shape takes rows.size, so it expects rows and items to have the same length.
        SearchResult(
            row = row,
            focused = index == state.focusedResult,
            shape = Modifier.segment(index, rows.size),
        )
    }
}
