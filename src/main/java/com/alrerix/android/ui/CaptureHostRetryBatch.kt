/*
 * Shows a snackbar notice with a retry action and, only when that action is tapped, resubmits the
 * same batch ask.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import com.alrerix.android.R
import kotlinx.coroutines.CoroutineScope

internal suspend fun captureHostRetryBatch(
    snackbar: SnackbarHostState,
    text: String,
    context: Context,
    ask: BatchAsk,
    vm: AppViewModel,
    scope: CoroutineScope,
    batchAssistant: MutableState<Pair<BatchAsk, String>?>
) {
    // showSnackbar suspends until the snackbar is dismissed or its action is performed.
    val result = snackbar.showSnackbar(
        NoticeVisuals(text, context.getString(R.string.library_retry), true)
    )
    // A dismissed snackbar does nothing.
    if (result == SnackbarResult.ActionPerformed) {
        captureHostAskBatch(vm, context, scope, snackbar, batchAssistant, ask)
    }
}
