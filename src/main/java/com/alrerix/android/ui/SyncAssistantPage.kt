/*
 * Copies the editing flag into the page, Editing or Reading, then sends the assistantContext
 * surface action.
 */
package com.alrerix.android.ui

import org.json.JSONObject

/** Sets the page from the editing flag and sends the assistant context action. */
internal fun syncAssistantPage(state: EditorUiState, onAction: (String, Any?, JSONObject) -> Unit) {
    // Any other page, such as Cover, is overwritten here.
    state.page = if (state.editing) EditorPage.Editing else EditorPage.Reading
    actEditorSurface(onAction, "assistantContext")
}
