/*
 * Forwards a cancel request for one capture id to the repository.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun cancelCapture(repository: CaptureUiRepository, id: String) {
    repository.cancel(id)
}
