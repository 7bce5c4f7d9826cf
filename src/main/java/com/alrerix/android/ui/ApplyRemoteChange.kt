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

/**
 * What the editor says about a remote change to the open note: where it came from ([origin]
 * "assistant" names the assistant, anything else another device), and whether the new text is now
 * shown ([adopted]) or waits to be compared with the local one.
 */
private fun remoteChangeNotice(origin: String, adopted: Boolean, english: Boolean): String {
    val from = when {
        origin == "assistant" -> if (english) "the assistant" else "el asistente"
        else -> if (english) "another device" else "otro dispositivo"
    }
    return when {
        adopted && english -> "This note was changed by $from. You now see the new text."
        adopted -> "Esta nota la cambió $from. Ahora ves el texto nuevo."
        english -> "This note was changed by $from while you edited it. Compare both versions."
        else -> "Esta nota la cambió $from mientras la editabas. Compara las dos versiones."
    }
}
