/*
 * Runs an EditorPaneSyncCollector over the store's sync-state flow, so every emission rewrites the
 * given state holders for note id. The call suspends until the flow completes or the calling
 * coroutine is cancelled, so callers should launch it in a scope tied to the pane.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.local.LocalNotesStore
import org.json.JSONObject

internal suspend fun editorPaneSyncObserver(
    store: LocalNotesStore,
    id: String,
    remoteWaiting: MutableState<JSONObject?>,
    stylesReady: MutableState<Boolean>,
    styles: MutableState<List<JSONObject>>,
    tagsReady: MutableState<Boolean>,
    tags: MutableState<List<JSONObject>>,
    tagLinks: MutableState<List<JSONObject>>,
    relationIds: MutableState<List<String>>,
) {
    store.dao.observeSyncState()
        .collect(
            EditorPaneSyncCollector(
                store,
                id,
                remoteWaiting,
                stylesReady,
                styles,
                tagsReady,
                tags,
                tagLinks,
                relationIds,
            ),
        )
}
