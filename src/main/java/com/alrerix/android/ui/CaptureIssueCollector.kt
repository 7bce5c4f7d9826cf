/*
 * Shows a capture storage error for each stored issue that CaptureIssueGate reports as fresh, for
 * as long as the issue stream runs.
 */
package com.alrerix.android.ui

import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime

internal suspend fun AppViewModel.collectCaptureIssues(runtime: CaptureRuntime) {
    runtime.store.issues.collect { stored ->
        if (CaptureIssueGate.fresh(ctx, stored)) {
            setError(ctx.getString(R.string.capture_storage_error))
        }
    }
}
