/*
 * Sets the editor notice to a two-language saved-version message, leaving pickLabel to pick
 * the Spanish or English text from the code language and context.
 */
package com.alrerix.android.ui

import android.content.Context

/** Tell the user that the version was saved and where to find it. */
internal suspend fun versionSavedNotice(
    state: EditorUiState,
    codeLanguage: String,
    ctx: Context,
) {
    state.notice = pickLabel(
        codeLanguage,
        ctx,
        "Versión guardada. La encuentras en Versiones de la transcripción.",
        "Version saved. You will find it in Transcript versions.",
    )
}
