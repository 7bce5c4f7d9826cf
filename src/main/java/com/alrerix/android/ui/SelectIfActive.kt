/*
 * Selects the draft id only while the repository reports active; otherwise the selection stays
 * unchanged.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

fun selectIfActive(repo: CaptureUiRepository, state: CaptureViewState, draft: String) {
    if (repo.active()) state.selectedId = draft
}
