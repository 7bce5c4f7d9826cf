/*
 * Runs the note file action on the IO dispatcher and reports the outcome to the user, passing both
 * a Spanish and an English message to notice or fail.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

private suspend fun copyOrSaveNoteFile(
    ctx: Context,
    event: JSONObject,
    state: EditorUiState,
    codeLanguage: String,
    codeContext: Context,
) {
    try {
        val result = withContext(Dispatchers.IO) { noteFileAction(ctx, event) }
        // Any result other than Copied is reported as saved in Downloads.
        if (result == NoteFileResult.Copied) {
            notice(
                state,
                codeLanguage,
                codeContext,
                "Copiado. Pégalo en otra app.",
                "Copied. Paste it in another app.",
            )
        } else {
            notice(
                state,
                codeLanguage,
                codeContext,
                "Guardado en Descargas.",
                "Saved in Downloads.",
            )
        }
    } catch (error: CancellationException) {
        // Rethrown first so cancelling the coroutine is never shown to the user as a read failure.
        throw error
    } catch (error: Exception) {
        Log.e("EntityEditor", "Note file not copied or saved", error)
        // Every other exception from the action, including I/O and JSON errors, ends up as this
        // single message.
        fail(
            state,
            codeLanguage,
            codeContext,
            "No se pudo leer el archivo. Revisa tu conexión y vuelve a intentarlo.",
            "Could not read the file. Check your connection and try again.",
        )
    }
}

/*
 * Runs a note file action on the IO dispatcher and reports its outcome through the editor state. A
 * Copied result shows a paste hint, and any other result shows a saved-in-Downloads notice.
 */
internal suspend fun copyOrSaveNoteFile(
    state: EditorUiState,
    ctx: Context,
    event: JSONObject,
    codeLanguage: String,
) {
    try {
        val result = withContext(Dispatchers.IO) { noteFileAction(ctx, event) }
        state.notice = (
            if (result == NoteFileResult.Copied) {
                pickLabel(codeLanguage, ctx, "Copiado. Pégalo en otra app.", "Copied. Paste it in another app.")
            } else {
                pickLabel(codeLanguage, ctx, "Guardado en Descargas.", "Saved in Downloads.")
            }
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("NoteEditor", "Note file not copied or saved", e)
        state.fail(
            pickLabel(
                codeLanguage,
                ctx,
                "No se pudo leer el archivo. Revisa tu conexión y vuelve a intentarlo.",
                "Could not read the file. Check your connection and try again.",
            ),
        )
    }
}

/** Shows the Spanish or English [es]/[en] text, picked for [codeLanguage], as the editor's notice. */
internal fun notice(state: EditorUiState, codeLanguage: String, context: Context, es: String, en: String) {
    state.notice = pickLabel(codeLanguage, context, es, en)
}

/** Shows the Spanish or English [es]/[en] text, picked for [codeLanguage], as the editor's failure. */
internal fun fail(state: EditorUiState, codeLanguage: String, context: Context, es: String, en: String) {
    state.fail(pickLabel(codeLanguage, context, es, en))
}
