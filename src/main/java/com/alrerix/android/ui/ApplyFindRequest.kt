/*
 * Turns a pending find request into the search sheet, but only outside the basic views.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

/** A pending find request opens the search sheet when in a later view, config, selection, or focus mode. */
private fun applyFindRequest(state: TasksState, focusMode: Boolean, findRequested: MutableState<Boolean>) {
    if (findRequested.value && (state.view >= 2 || state.config || state.selecting || focusMode)) {
        // The flag is reset first so the request is used once. Otherwise the next call would
        // reopen search.
        findRequested.value = false
        state.sheet = "search"
    }
}
