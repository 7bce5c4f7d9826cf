/*
 * Shows a notice snackbar and, if its action is tapped, starts the batch ask flow through
 * captureHostAskBatch with the shared batchAssistant state.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun showNoticeSnackbar(
    snackbar: SnackbarHostState,
    notice: NoticeVisuals,
    ask: BatchAsk?,
    vm: AppViewModel,
    context: Context,
    scope: CoroutineScope,
    batchAssistant: MutableState<Pair<BatchAsk, String>?>,
) {
    // showSnackbar suspends until the snackbar is dismissed or its action is performed. With a
    // null ask, tapping the action does nothing, just like a dismissal.
    when (snackbar.showSnackbar(notice)) {
        SnackbarResult.ActionPerformed -> ask?.let {
            captureHostAskBatch(vm, context, scope, snackbar, batchAssistant, it)
        }
        SnackbarResult.Dismissed -> Unit
    }
}
