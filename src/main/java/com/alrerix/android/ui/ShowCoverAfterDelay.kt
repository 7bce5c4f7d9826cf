/*
 * Switches to the cover after a wait; if the coroutine is cancelled during the delay, the page
 * stays as it was.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.delay

/** Switches to the cover page after three seconds. */
internal suspend fun showCoverAfterDelay(state: EditorUiState) {
    delay(3000)
    state.page = EditorPage.Cover
}
