/*
 * Settles one pending change, found by operationId, with retry and discard as the only outcomes,
 * then hands off to background sync.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker

/** Retries or discards a pending change, then schedules a notes sync. */
internal fun AppViewModel.applySettledChange(retry: Boolean, s: NotesRepository.Session, operationId: String) {
    if (retry) s.store.retryChange(operationId) else s.store.discardChange(operationId)
    NotesSyncWorker.schedule(ctx)
}
