/*
 * Runs a next-step command for a capture and reports ordinary failures in the editor pane instead
 * of throwing them.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureItem
import java.util.concurrent.CancellationException

suspend fun runNextStepCommand(
    ctx: Context,
    item: CaptureItem,
    command: String,
    state: EditorUiState,
    codeLanguage: String,
) {
    try {
        TranscriptNextSteps.run(ctx, item.row.id, command)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a failure.
        throw e
    } catch (e: Exception) {
        editorPaneFailure(state, codeLanguage, ctx, e)
    }
}
