/*
 * Returns the client id that queueGraphTag gives the edit, paired with the session store it was
 * queued in.
 */
package com.alrerix.android.graph

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker

suspend fun tagEntity(
    model: GraphViewModel, command: String, id: String?, value: String,
): Pair<String, LocalNotesStore> {
    // Queues the tag edit locally and schedules a sync to send it.
    val store = NotesRepository.session(model.ctx).store
    val clientId = store.queueGraphTag(command, id, value)
    NotesSyncWorker.schedule(model.ctx)
    // Callers can then follow the edit's pending state in that same store.
    return clientId to store
}
