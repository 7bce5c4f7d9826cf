/*
 * Builds the editor's transcript version list from the view model's current and saved bodies,
 * scoped to the state's transcript block and ordinal, and adds a localized notice when the bodies
 * came back offline.
 */
package com.alrerix.android.ui

import android.content.Context

import java.util.concurrent.CancellationException

/** Load the transcript version history into [state]. */
internal suspend fun loadTranscriptVersions(
    model: AppViewModel,
    id: String,
    state: EditorUiState,
    codeLanguage: String,
    ctx: Context,
) {
    try {
        val bodies = model.editorVersionBodies(id)
        state.transcriptVersions = transcriptVersions(
            bodies.current,
            bodies.versions,
            state.transcriptBlockId,
            state.transcriptOrdinal,
        )
        // Offline: the list above came from versions saved on this phone.
        if (bodies.offline) {
            state.notice = pickLabel(
                codeLanguage,
                ctx,
                "Sin conexión: ves las versiones guardadas en este teléfono.",
                "Offline: you see the versions saved on this phone.",
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that leaving the pane stops the load, rather than clearing
        // the list and reporting it as a failure.
        throw e
    } catch (e: Exception) {
        state.transcriptVersions = emptyList()
        editorPaneFailure(state, codeLanguage, ctx, e)
    }
}
