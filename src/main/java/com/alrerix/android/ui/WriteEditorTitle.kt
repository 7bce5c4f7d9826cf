/*
 * Renames a local note through a title-only metadata patch, throwing "account_changed" unless the
 * view model's current editor store is the same instance as the one passed in.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import org.json.JSONObject

internal suspend fun writeEditorTitle(
    vm: AppViewModel,
    store: LocalNotesStore,
    id: String,
    title: String,
): NoteRow {
    // Resolve the live store so an account change mid-save fails instead of
    // writing through the stale captured store.
    if (vm.editorLocalStore() !== store) throw IllegalStateException("account_changed")
    return store.editMetadata(id, org.json.JSONObject().put("title", title))
}
