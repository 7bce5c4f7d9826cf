/*
 * Forwards a step-created command, built from the step index and id, to the transcript next-steps
 * runner.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureItem

/** Runs the step-created command for the step at [index] of this capture. */
suspend fun runStepCreated(ctx: Context, item: CaptureItem, index: Int, id: String) {
    TranscriptNextSteps.run(ctx, item.row.id, "step-created:$index:$id")
}
