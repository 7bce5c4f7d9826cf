/*
 * Reads a picture from a URI on the IO dispatcher, passes the result to an optional save callback
 * keyed by target, then moves the editor to the next page; any failure except cancellation is
 * logged and shown as a bilingual editor error.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readPictureAndSave(
    target: String,
    state: EditorUiState,
    ctx: Context,
    uri: Uri,
    saveCover: State<((String, String) -> Unit)?>,
    codeLanguage: String,
    codeContext: Context,
) {
    try {
        // The result returns to the caller's dispatcher before the callback and page change run.
        val value = withContext(Dispatchers.IO) { pickPictureValue(target, ctx, uri) }
        // A null callback skips saving, but the page still changes.
        saveCover.value?.invoke(target, value)
        // An icon goes straight back to reading; a cover opens the framing page.
        state.open(if (target == "icon") EditorPage.Reading else EditorPage.CoverFrame)
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of showing as an unreadable image.
        throw error
    } catch (error: Exception) {
        Log.e("EntityEditor", "Picture not read", error)
        fail(
            state,
            codeLanguage,
            codeContext,
            "No se pudo leer esa imagen. Prueba con otra.",
            "Could not read that image. Try another one.",
        )
    }
}
