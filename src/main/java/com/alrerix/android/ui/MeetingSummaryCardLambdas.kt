/*
 * Supplies the contents of two row actions, both drawn with NText at 13.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R

/** Text action contents used in MeetingSummaryCard.kt. */
internal object MeetingSummaryCardLambdas {

    /**
     * Its text comes from ct(C.Discard), not from a string resource like the action below.
     */
    val discardAction: @Composable RowScope.() -> Unit = {
        NText(
            ct(C.Discard),
            13,
        )
    }

    /**
     * The colour is read from localNotesPalette.current.sec at composition, so it follows
     * whichever palette is provided there.
     */
    val aiReportAction: @Composable RowScope.() -> Unit = {
        NText(
            stringResource(R.string.ai_report),
            13,
            color = localNotesPalette.current.sec,
        )
    }
}
