/*
 * Expires cancelled meetings only while the repository is active; cancellation is passed on, and
 * any other Throwable thrown by either call is caught and dropped.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun expireCancelledMeetingsIfActive(repository: CaptureUiRepository) {
  try {
    if (repository.active()) {
      repository.expireCancelledMeetings()
    }
  } catch (e: CancellationException) {
    throw e
  } catch (e: Throwable) {
    // Failures are deliberately ignored.
  }
}
