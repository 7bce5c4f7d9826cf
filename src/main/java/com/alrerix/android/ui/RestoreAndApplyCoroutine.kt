/*
 * Restores a note locally and then asks for a sync.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker

/** Restores the note and schedules a sync. */
internal fun AppViewModel.restoreAndApplyNote(session: NotesRepository.Session, id: String) {
    session.store.restoreAndApply(id)
    // Scheduling follows the restore so the sync picks up the restored note.
    NotesSyncWorker.schedule(ctx)
}
