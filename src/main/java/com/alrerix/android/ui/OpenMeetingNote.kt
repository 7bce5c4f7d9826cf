/*
 * Looks up the meeting note for the running capture, then switches to the main dispatcher to hide
 * the view, navigate to 0 and open the note.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openMeetingNote(
    repository: CaptureUiRepository,
    running: String,
    setVisible: (Boolean) -> Unit,
    navigate: (Int) -> Unit,
    vm: AppViewModel,
) {
    val note = repository.meetingNote(running)
    withContext(Dispatchers.Main) {
        setVisible(false)
        navigate(0)
        vm.openNote(note)
    }
}
