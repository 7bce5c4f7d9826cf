/*
 * Purges a trashed capture by id through the capture repository opened for this context.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun purgeCapture(context: Context, entry: TrashEntry) {
    CaptureUiRepository.open(context).purge(entry.id)
}
