/*
 * Copies each capture service state into the view model, keeping the previous session id whenever
 * a state carries none.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureServiceState
import kotlinx.coroutines.flow.FlowCollector

internal class CaptureStateCollector(private val model: AppViewModel, private var told: String?) : FlowCollector<CaptureServiceState> {
    override suspend fun emit(value: CaptureServiceState) {
        model.captureService = value
        value.sessionId?.let { model.captureSessionId = it }
        // Report each distinct error only once.
        value.error?.let { if (it != told) model.error = it }
        // The latest error is stored even when it is null, so an error that clears and then recurs
        // is reported again.
        told = value.error
    }
}
