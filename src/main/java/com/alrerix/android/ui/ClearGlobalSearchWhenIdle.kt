/*
 * Resets the global search flag to false once the library state's search is off.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

fun clearGlobalSearchWhenIdle(
    searchState: LibraryState,
    globalSearch: MutableState<Boolean>,
) {
    if (!searchState.search) globalSearch.value = false
}
