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
