/*
 * Runs a note file action on the IO dispatcher and reports its outcome through the editor state. A
 * Copied result shows a paste hint, and any other result shows a saved-in-Downloads notice.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun copyOrSaveNoteFile(
    state: EditorUiState,
    ctx: Context,
    event: JSONObject,
    codeLanguage: String,
) {
    try {
        val result = withContext(Dispatchers.IO) { noteFileAction(ctx, event) }
        state.setNotice(
            if (result == NoteFileResult.Copied) {
                editorPaneLabel(codeLanguage, ctx, "Copiado. Pégalo en otra app.", "Copied. Paste it in another app.")
            } else {
                editorPaneLabel(codeLanguage, ctx, "Guardado en Descargas.", "Saved in Downloads.")
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("NoteEditor", "Note file not copied or saved", e)
        state.fail(
            editorPaneLabel(
                codeLanguage,
                ctx,
                "No se pudo leer el archivo. Revisa tu conexión y vuelve a intentarlo.",
                "Could not read the file. Check your connection and try again.",
            ),
        )
    }
}
