/*
 * While the repository is active, stores the chosen folder id, clears the destination and the open
 * sheet, then reloads notes.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.net.Folder

internal suspend fun selectFolderAndReload(
    repository: CaptureUiRepository,
    state: CaptureViewState,
    folder: Folder,
    vm: AppViewModel,
) {
  if (repository.active()) {
    state.folder = folder.id
    state.destination = null
    state.sheet = CaptureSheet.None
    vm.loadNotes()
  }
}
