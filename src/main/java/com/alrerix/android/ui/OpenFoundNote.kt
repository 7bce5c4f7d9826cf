/*
 * Opens the panel for a located note, or tells the user the note is not on this phone.
 */
package com.alrerix.android.ui

import android.content.Context

private fun openFoundNote(
    found: String?,
    openPanel: (String) -> Unit,
    state: EditorUiState,
    codeLanguage: String,
    ctx: Context,
) {
    // A null id never reaches openPanel, and the notice is set instead.
    if (found != null) openPanel(found) else state.notice =
        pickLabel(
            codeLanguage,
            ctx,
            "Esa nota no está en este teléfono.",
            "That note is not on this phone.",
        )
}
