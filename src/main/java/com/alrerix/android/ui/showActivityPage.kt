/*
 * While the repository is active, switches to the Activity page and closes any open sheet.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun showActivityPage(repository: CaptureUiRepository, state: CaptureViewState) {
  if (repository.active()) {
    state.page = CapturePage.Activity
    state.sheet = CaptureSheet.None
  }
}
