/*
 * While the repository is active, selects and reveals target and removes id from the recording
 * speakers.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun selectAndRevealTarget(
  repository: CaptureUiRepository,
  state: CaptureViewState,
  target: String,
  id: String,
) {
  if (repository.active()) {
    state.selectedId = target
    state.reveal = target
    state.recordingSpeakers = state.recordingSpeakers - id
  }
}
