/*
 * Restores an earlier version's text only after keepCurrent has kept the current body in Versions;
 * a false result shows a syncing notice and leaves the editor untouched. On success it stores the
 * text in kept, sends it to the controller as content, may rename, returns to the reading or
 * editing page and offers Undo. Other errors are logged and shown through fail.
 */
package com.alrerix.android.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.alrerix.android.editor.EditorController
import com.alrerix.android.editor.EntityBodyJournal
import java.util.concurrent.CancellationException

internal suspend fun restoreEntityVersion(
    restored: String,
    controller: EditorController,
    restoredTitle: String?,
    state: EditorUiState,
    journal: EntityBodyJournal,
    versions: MutableState<List<EntityVersion>>,
    ctx: Context,
    kind: String,
    entityId: String,
    title: String,
    codeLanguage: String,
    codeContext: Context,
    kept: MutableState<String>,
    onRename: ((String) -> Unit)?,
) {
    try {
        // Keep the body being replaced before touching the editor: the
        // restore only happens once its current text is kept in Versions.
        if (!keepCurrent(journal, versions, ctx, kind, entityId, title)) {
            notice(state, codeLanguage, codeContext,
                "Las versiones aparecen cuando termine de sincronizarse.",
                "Versions show up once it finishes syncing.")
            return
        }

        // Remember the restored text as the kept one.
        kept.value = restored
        controller.command("content", restored)

        // Rename with the content when the version carries a different, non-blank title.
        if (restoredTitle != null) {
            // A null, blank or unchanged title gives null. For a current title "Plan", a restored
            // "Plan" or "  " causes no rename.
            val applied = restoredTitle.takeIf { it.isNotBlank() && it != title }
            if (applied != null) {
                // commitTitle runs with the current title before onRename receives the restored
                // one, and the draft title is cleared afterwards.
                state.commitTitle(title, onRename)
                onRename?.invoke(applied)
                state.draftTitle = null
            }
        }

        state.page = if (state.editing) EditorPage.Editing else EditorPage.Reading
        notice(state, codeLanguage, codeContext,
            "Listo. El texto anterior quedó guardado en Versiones.",
            "Done. The previous text was kept in Versions.")
        // Undo only sends the AND-053 command to the controller, and kept and the title stay as
        // restored.
        state.noticeAction = pickLabel(codeLanguage, codeContext, "Deshacer", "Undo") to {
            controller.command("AND-053")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("EntityEditor", "Current body not kept before restoring", e)
        fail(state, codeLanguage, codeContext,
            "No se pudo guardar el texto actual en Versiones, así que no se restauró nada. Revisa tu conexión y vuelve a intentarlo.",
            "Could not keep the current text in Versions, so nothing was restored. Check your connection and try again.")
    }
}
