/*
 * Turns a Material3 snackbar into a WaNotice, so the app's snackbar host shows notices in its own
 * style. The error and stacked flags come from NoticeVisuals only when the visuals are of that
 * type; plain visuals show as an info notice with both flags false. The notice's dismiss and
 * action callbacks call back into the SnackbarData.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsNoticeKt {
    internal val noticeSnackbar: @Composable (SnackbarData) -> Unit = { data ->
        val actionLabel = data.visuals.actionLabel
        val error = (data.visuals as? NoticeVisuals)?.error == true
        val stacked = (data.visuals as? NoticeVisuals)?.stacked == true
        val type = if (error) "error" else "info"
        // The snackbar action, if any, becomes the notice's only action
        val actions = listOfNotNull(actionLabel?.let { label ->
            NoticeAction(label, onClick = { data.performAction() })
        })
        WaNotice(
            data.visuals.message,
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            type,
            actions = actions,
            onDismiss = { data.dismiss() },
            error = error,
            key = data,
            stackActions = stacked,
        )
    }
}
