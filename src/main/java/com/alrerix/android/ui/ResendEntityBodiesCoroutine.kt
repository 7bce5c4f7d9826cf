/*
 * Replays journaled entity bodies into local tasks or flow notes, then reports what is still
 * unsent. Each body is settled only after its write succeeds.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.editor.EntityJournals
import com.alrerix.android.flows.FlowsRepository
import com.alrerix.android.local.LocalTasksStore
import org.json.JSONObject

/**
 * Writes kept entity bodies back to their rows and returns how many bodies and queued notes
 * remain unsent.
 */
suspend fun AppViewModel.resendEntityBodies(account: String): Int {
    val session = observeLocalNotes()
    for (entity in EntityJournals.pending(ctx, account)) {
        // Step entries are never written here, so they stay pending and are counted.
        if (entity.steps) continue
        try {
            if (entity.kind == "task") {
                LocalTasksStore(session.store).update(
                        entity.id,
                        JSONObject()
                                .put("body", entity.text)
                                .put("_baseBody", entity.base),
                )
            } else {
                val flows = FlowsRepository.session(ctx).store
                flows.updateNote(entity.id, entity.text, entity.base)
            }
            // A failed write skips settle, and the entry remains in the journal for a later retry.
            EntityJournals.settle(entity)
        } catch (e: Exception) {
            Log.e("Tasks", "A kept body could not be written to its row", e)
        }
    }
    // If queued notes cannot be read, they count as 0 rather than failing the whole count.
    val queuedNotes = runCatching { FlowsRepository.session(ctx).store.queuedNotes() }.getOrDefault(0)
    // Pending entries are re-read after the loop instead of being tallied during it.
    return EntityJournals.pending(ctx, account).size + queuedNotes
}
