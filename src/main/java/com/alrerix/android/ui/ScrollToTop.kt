/*
 * Animates the list to its first item, suspending until the scroll finishes.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
