/*
 * Clears a passing notice after a wait, but only if the same text is still showing.
 */
package com.alrerix.android.ui

import kotlinx.coroutines.delay

/** Info notices clear after six seconds unless replaced meanwhile; action
 *  and error notices stay. */
internal suspend fun clearNoticeAfterDelay(state: EditorUiState) {
    val shown = state.notice
    if (shown.isBlank() || state.noticeAction != null || state.noticeError) return
    delay(6000)
    // Because the check compares text, an identical message that was shown again during the wait
    // is still cleared.
    if (state.notice == shown) state.notice = ""
}
