/*
 * Sets the fallbackNoticed flag to true in a capture row's metadata, through the repository's
 * metadata update callback.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.capture.CaptureUiRepository

internal suspend fun markFallbackNoticed(
    repository: CaptureUiRepository,
    item: CaptureItem,
) {
    repository.metadata(item.row.id) { it.put("fallbackNoticed", true) }
}
