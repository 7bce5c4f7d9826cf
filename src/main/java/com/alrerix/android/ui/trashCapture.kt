/*
 * Restores a capture by telling the capture repository its trashed state is false.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun trashCapture(context: Context, entry: TrashEntry) {
    CaptureUiRepository.open(context).trash(entry.id, value = false)
}
