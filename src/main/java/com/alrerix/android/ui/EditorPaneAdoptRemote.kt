/*
 * Applies a note's deferred remote body once no editor has it open.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.local.LocalNotesStore

internal suspend fun editorPaneAdoptRemote(store: LocalNotesStore, id: String) {
    try {
        // A note with no openInEditor entry counts as closed. Errors are logged and recorded
        // instead of thrown.
        if (store.remoteWaiting(id) != null && (LocalNotesStore.openInEditor[id] ?: 0) == 0) store.adoptRemote(id)
    } catch (error: Exception) {
        Log.e("NoteEditor", "Deferred remote body kept for the next sync", error)
        store.recordState("error", "remote_waiting")
    }
}
