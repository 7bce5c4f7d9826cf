/*
 * Asks the repository to reschedule, suspending until that call returns.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun rescheduleCapture(repository: CaptureUiRepository) {
    repository.reschedule()
}
