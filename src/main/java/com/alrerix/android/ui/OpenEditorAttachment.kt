/*
 * Opens an event's attachment in an external viewer. The URI is resolved on the IO dispatcher, a
 * MIME type is chosen, and a view intent that grants read access is started. Any failure except
 * cancellation is logged and shown through the state as a localized message.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun openEditorAttachment(
    event: JSONObject,
    ctx: Context,
    state: EditorUiState,
    codeLanguage: String,
) {
    try {
        val uri: Uri = withContext(Dispatchers.IO) { resolveUri(ctx, event) }
        val mime = event.optString("mime").ifBlank { ctx.contentResolver.getType(uri) ?: "*/*" }
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("NoteEditor", "Attachment not opened", e)
        state.fail(
            pickLabel(
                codeLanguage,
                ctx,
                "No se pudo abrir el archivo. Revisa tu conexión y vuelve a intentarlo.",
                "Could not open the file. Check your connection and try again.",
            ),
        )
    }
}
