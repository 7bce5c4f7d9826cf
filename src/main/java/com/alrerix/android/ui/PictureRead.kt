/*
 * Turns a picked image into an icon or cover value off the main thread, saves it as note metadata,
 * then switches the editor page. Errors other than cancellation are logged and shown as a message.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import com.alrerix.android.local.LocalNotesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Reads the chosen picture and stores it as the note's icon or cover. */
suspend fun pictureRead(
    target: String, s: EditorUiState, ctx: Context, uri: Uri,
    store: LocalNotesStore, id: String, noteScope: CoroutineScope, localMutex: Mutex,
    vm: AppViewModel?, codeLanguage: String,
) {
    try {
        // The image is read on the IO dispatcher, and pickPictureValue makes an avatar for "icon"
        // and a cover for any other target.
        val value = withContext(Dispatchers.IO) { pickPictureValue(target, ctx, uri) }
        if (target == "icon") {
            editorPaneMetadata(
                store, id, ctx, s, noteScope, localMutex, vm, codeLanguage, JSONObject().put("icon", value),
            )
            // The page changes only after editorPaneMetadata returns, so an exception there leaves
            // the page as it was.
            s.page = EditorPage.Reading
        } else {
            editorPaneMetadata(
                store, id, ctx, s, noteScope, localMutex, vm, codeLanguage, JSONObject().put("cover", value),
            )
            s.page = EditorPage.CoverFrame
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("NoteEditor", "Picture not read", e)
        s.fail(
            pickLabel(
                codeLanguage, ctx,
                "No se pudo leer esa imagen. Prueba con otra.",
                "Could not read that image. Try another one.",
            ),
        )
    }
}
