/*
 * Reacts to a remote change to the note by showing a notice, then either reloading the editor or
 * opening the conflict page.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableIntState
import com.alrerix.android.local.LocalNotesStore
import org.json.JSONObject

private fun applyRemoteChange(
    state: EditorUiState,
    waiting: JSONObject,
    adopted: Boolean,
    english: Boolean,
    store: LocalNotesStore,
    id: String,
    engineEpoch: MutableIntState,
) {
    // optString returns an empty string when origin is absent.
    val origin = waiting.optString("origin")
    state.notice = remoteChangeNotice(origin, adopted, english)
    if (adopted) {
        // Bump the engine epoch so the editor reloads the adopted body.
        engineEpoch.intValue = engineEpoch.intValue + 1
    } else if (store.dao.conflict(id) != null) {
        state.page = EditorPage.Conflict
    }
}
