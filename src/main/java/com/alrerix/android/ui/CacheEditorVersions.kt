/*
 * Caches a note's editor versions while holding the session's network lock, so other holders of
 * that lock wait.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import kotlin.concurrent.withLock

suspend fun cacheEditorVersions(session: NotesRepository.Session, id: String) {
    session.networkLock.withLock { session.synchronizer.cacheEditorVersions(id) }
}
