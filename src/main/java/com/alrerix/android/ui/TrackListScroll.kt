/*
 * Streams a list's scroll position into the library state. Collection suspends until the coroutine
 * is cancelled.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

private suspend fun LibraryState.trackListScroll(list: LazyListState) {
    // The folder id is read once here, so every position is filed under the folder that was open
    // when collection began.
    val folder = folderId
    snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
        .collect(ScrollPositionCollector(this, folder))
}
