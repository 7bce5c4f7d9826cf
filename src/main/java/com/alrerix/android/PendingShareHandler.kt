/*
 * Consumes the activity's pending share through the view model and clears it only after
 * consumeShare returns.
 */
package com.alrerix.android

import com.alrerix.android.ui.AppViewModel

class PendingShareHandler(
    private val activity: MainActivity,
    private val vm: AppViewModel,
) {
    suspend fun run() {
        val share = activity.pendingShare ?: return
        activity.consumeShare(share, vm)
        activity.pendingShare = null
    }
}
