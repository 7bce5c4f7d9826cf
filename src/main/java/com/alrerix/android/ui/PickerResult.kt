/*
 * Applies a picker's outcome to capture state: refusals become localized errors, and accepted ids
 * either open a file or join the batch.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.capture.FileFailure
import kotlinx.coroutines.CoroutineScope

/**
 * Reports a refused pick, then opens a single import directly or adds the imports to the batch.
 */
internal fun CoroutineScope.handlePickerResult(
    refusal: String?, repo: CaptureUiRepository, imported: List<String>,
    state: CaptureViewState, vm: AppViewModel, context: Context,
    snapshot: MutableState<CaptureUiSnapshot>,
) {
    refusal?.let { FileFailure.messageRes(it) }?.let { vm.setError(context.getString(it)) }
    // The refusal is reported even when this returns early.
    if (!repo.active() || imported.isEmpty()) return
    // One id outside the Batch page opens that file; several ids, or any number on the Batch page,
    // go to addToBatch.
    if (state.page == CapturePage.Batch || imported.size > 1) captureHostAddToBatch(state, snapshot, imported)
    else {
        state.selectedId = imported.first()
        state.page = CapturePage.File
    }
}
