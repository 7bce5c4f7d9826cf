/*
 * Turns an attachment event into an exported URI and launches an external viewer for it, showing a
 * Spanish or English error through fail when any step breaks.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import android.util.Log
import com.alrerix.android.editor.EditorMedia
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** Exports the attachment and opens it in a viewer app; a missing MIME type is looked up from the URI. */
internal suspend fun openAttachment(
    event: JSONObject,
    ctx: Context,
    state: EditorUiState,
    codeLanguage: String,
    codeContext: Context,
) {
    try {
        val uri =
            withContext(Dispatchers.IO) {
                EditorMedia.forAccount(ctx)
                    .export(ctx, event.getString("url"), event.optString("name"))
            }
        val type = event.optString("mime").ifBlank { ctx.contentResolver.getType(uri) ?: "*/*" }
        // The read grant lets the receiving app open the exported URI.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (error: CancellationException) {
        // Cancellation is rethrown ahead of the generic catch so a cancelled coroutine stops
        // instead of showing an error.
        throw error
    } catch (error: Exception) {
        Log.e("EntityEditor", "Attachment not opened", error)
        // A missing url key, a failed export or no app for the intent all end here.
        fail(
            state,
            codeLanguage,
            codeContext,
            "No se pudo abrir el archivo. Revisa tu conexión y vuelve a intentarlo.",
            "Could not open the file. Check your connection and try again.",
        )
    }
}
