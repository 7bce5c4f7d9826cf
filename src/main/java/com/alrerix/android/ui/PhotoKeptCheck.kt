/*
 * Sends pending photos on the IO dispatcher and shows the photo-kept text in the editor pane only
 * when the result is positive.
 */
package com.alrerix.android.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun photoKeptCheck(
    text: String, ctx: Context, photoKeptText: String,
    state: EditorUiState, codeLanguage: String, localScope: CoroutineScope,
) {
    // A result of zero or less shows nothing.
    if (withContext(Dispatchers.IO) { photoKeptSend(ctx) } > 0) {
        editorPanePhotoKept(
            photoKeptText, state, codeLanguage, ctx, localScope, text,
        )
    }
}
