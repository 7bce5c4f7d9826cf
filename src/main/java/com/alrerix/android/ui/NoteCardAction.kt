/*
 * A callback that sends noteCard for the note id, with the current card title under "name", then
 * closes.
 */
package com.alrerix.android.ui

import org.json.JSONObject

internal class NoteCardAction(
    private val onAction: (String, Any?, JSONObject) -> Unit,
    private val id: String,
    private val state: EditorUiState,
    private val close: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The title is read when the callback runs, not when it is created.
        val obj = JSONObject().put("name", state.cardTitle)
        onAction("noteCard", id, obj)
        close()
    }
}
