/*
 * Opens the activity's pending task link when the user is signed in, then clears it so it runs
 * once.
 */
package com.alrerix.android

import com.alrerix.android.ui.AppViewModel

class PendingTaskHandler(
    private val vm: AppViewModel,
    private val activity: MainActivity,
) {
    fun run() {
        if (vm.signedIn) {
            activity.pendingTask?.let { (noteId, taskId) ->
                vm.openTaskLink(noteId, taskId)
                activity.pendingTask = null
            }
        }
    }
}
