/*
 * Mirrors each emitted capture batch into the view model's list, filtered by owner, then reloads
 * recordings.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import kotlinx.coroutines.flow.FlowCollector

private class CaptureListCollector(private val model: AppViewModel) : FlowCollector<List<CapturePreview>> {
    override suspend fun emit(value: List<CapturePreview>) {
        // Cleared first so each emission replaces the list rather than appending to it.
        model.captures.clear()
        // Only captures owned by the current account reach this screen.
        model.captures.addAll(value.filter {
            it.session.owner == model.captureOwner.value &&
                it.session.owner == CaptureRuntime.owner(model.ctx)
        })
        model.loadRecordings()
    }
}
