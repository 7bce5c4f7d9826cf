/*
 * Expires cancelled meetings only while the repository is active; any Throwable thrown by either
 * call is caught and dropped.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun expireCancelledMeetingsIfActive(repository: CaptureUiRepository) {
  try {
    if (repository.active()) {
      repository.expireCancelledMeetings()
    }
  } catch (e: Throwable) {
    // Failures are deliberately ignored.
  }
}
