/*
 * Same effect as showActivityPage: while active, shows the Activity page and closes the open
 * sheet.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun showActivityPageFromTarget(repository: CaptureUiRepository, state: CaptureViewState) {
  if (repository.active()) {
    state.page = CapturePage.Activity
    state.sheet = CaptureSheet.None
  }
}
