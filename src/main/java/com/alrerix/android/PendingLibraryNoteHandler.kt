/*
 * Opens the library link held on the activity once the user is signed in, then clears it so the
 * link is opened only once.
 */
package com.alrerix.android

import com.alrerix.android.ui.AppViewModel

class PendingLibraryNoteHandler(
    private val vm: AppViewModel,
    private val activity: MainActivity,
) {
    fun run() {
        if (vm.signedIn) {
            activity.pendingLibraryNote?.let { (path, source) ->
                vm.openLibraryLink(source, path)
                activity.pendingLibraryNote = null
            }
        }
    }
}
