/*
 * Shows a bottom-centred banner for the documents screen that prefers the model's busy text over
 * its notice and composes nothing when neither is set.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.UndoNotice

// Draws the notice banner for the documents screen: the busy message while work
// is running, otherwise the model's current notice.
@Composable
private fun DocumentNotice(model: DocumentsViewModel) {
    val notice = model.notice
    // Busy text wins over the notice text, and when both are null the function returns before
    // drawing anything.
    val message = model.busy ?: notice?.text ?: return
    val isBusy = model.busy != null
    Box(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = 96.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Errors get an 8000 ms duration and busy banners get no action label, and dismissing
        // clears the notice only if the model still holds that same notice, so a newer notice is
        // not wiped.
        UndoNotice(
            key = notice ?: message,
            message = message,
            actionLabel = if (!isBusy) notice?.action.orEmpty() else "",
            actionIcon = when { isBusy -> "progress_activity"; notice?.error == true -> "error"; else -> "info" },
            isWarning = !isBusy && notice?.error == true,
            duration = if (notice?.error == true) 8_000L else null,
            onDismiss = if (isBusy) null else remember(model, notice) {
                { if (model.notice == notice) model.notice = null }
            },
            onAction = remember(model, notice) {
                {
                    // The notice is cleared before its action runs, so any notice the action sets
                    // is kept.
                    model.notice = null
                    notice?.run?.invoke()
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("document-notice"),
        )
    }
}
