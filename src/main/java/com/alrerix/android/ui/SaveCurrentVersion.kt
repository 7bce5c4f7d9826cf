/*
 * Saves the journal's current text as a new entity version on the IO dispatcher. When the save
 * reports true, it marks that text as kept and unedited, shows a saved notice and reloads the
 * version list through loadVersions. A false result only shows the syncing notice, and errors
 * other than cancellation are logged and reported with fail.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodyJournal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCurrentVersion(
    journal: EntityBodyJournal,
    ctx: Context,
    kind: String,
    entityId: String,
    title: String,
    state: EditorUiState,
    codeLanguage: String,
    codeContext: Context,
    kept: MutableState<String>,
    edited: MutableState<Boolean>,
    scope: CoroutineScope,
    versions: MutableState<List<EntityVersion>>,
    versionReady: MutableState<Boolean>,
    selectedVersionId: MutableState<String?>,
    controller: EditorController,
    versionText: MutableState<String>,
) {
    try {
        // Read once, so the saved text and the value stored in kept are the same snapshot.
        val content = journal.text
        if (withContext(Dispatchers.IO) { saveEntityVersion(ctx, kind, entityId, title, content) }) {
            kept.value = content
            edited.value = false
            notice(state, codeLanguage, codeContext, "Versión guardada.", "Version saved.")
            loadVersions(scope, ctx, kind, entityId, versions, versionReady, state,
                codeLanguage, codeContext, kept, selectedVersionId, controller, versionText)
        } else {
            notice(state, codeLanguage, codeContext,
                "Las versiones aparecen cuando termine de sincronizarse.",
                "Versions show up once it finishes syncing.")
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a save error.
        throw e
    } catch (e: Exception) {
        Log.e("EntityEditor", "Version not saved", e)
        fail(state, codeLanguage, codeContext,
            "No se pudo guardar la versión. Revisa tu conexión y vuelve a intentarlo.",
            "Could not save the version. Check your connection and try again.")
    }
}
