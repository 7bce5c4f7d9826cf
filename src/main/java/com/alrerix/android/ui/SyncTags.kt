/*
 * Keeps a Compose state of tag colors in step with the local store. Each sync-state emission
 * rereads the editor tags as JSON and publishes a new map.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.editorTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Rebuilds the tag name -> color map whenever the sync state changes.
private suspend fun collectSyncTags(store: LocalNotesStore, tagColors: MutableState<Map<String, String>>) {
    store.dao.observeSyncState().collect {
        // A null tag list skips this emission and keeps the previous map.
        val tags = store.editorTags() ?: return@collect
        val map = (0 until tags.length()).associate { index ->
            val tag = tags.getJSONObject(index)
            // Missing fields become empty strings, and for duplicate names the last color wins.
            tag.optString("name") to tag.optString("color")
        }
        // Only the state write is moved to the main dispatcher.
        withContext(Dispatchers.Main) {
            tagColors.value = map
        }
    }
}
