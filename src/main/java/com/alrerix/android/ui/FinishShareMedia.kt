/*
 * Clears the preparing flag, then publishes the prepared ids.
 */
package com.alrerix.android.ui

/// Marks the share preparation finished and surfaces the prepared
/// shared-capture ids, if there are any.
internal fun AppViewModel.finishShareMedia(ids: List<String>) {
    preparingShare = false
    // An empty list leaves the previous sharedCaptureIds unchanged.
    if (ids.isNotEmpty()) {
        sharedCaptureIds = ids
    }
}
