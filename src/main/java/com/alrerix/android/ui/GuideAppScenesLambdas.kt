/*
 * Supplies the call-task stage note as bullet lines, one NText per string resource.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R

/** Stage note content used in GuideAppScenes.kt: a bulleted list of the call tasks. */
internal object GuideAppScenesLambdas {

    /**
     * List order is display order, and each id is resolved with stringResource during composition,
     * so the current configuration's text is used.
     */
    val stageNoteLines: @Composable ColumnScope.() -> Unit = {
        listOf(
            R.string.guide_task_call1,
            R.string.guide_task_call2,
            R.string.guide_task_call3,
        ).forEach { id ->
            NText("• ${stringResource(id)}", 14)
        }
    }
}
