/*
 * Empties the URL field, but only while the repository reports itself active.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun clearUrlIfActive(repository: CaptureUiRepository, state: CaptureViewState) {
  if (repository.active()) {
    state.url = ""
  }
}
