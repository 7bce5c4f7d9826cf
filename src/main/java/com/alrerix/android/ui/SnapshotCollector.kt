/*
 * Feeds each capture and assistant pair from a flow into two Compose states, so the UI can read
 * each snapshot on its own.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.assistant.AssistantSnapshot
import com.alrerix.android.capture.CaptureUiSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Latches each emitted pair into its own mutable state. */
private class SnapshotCollector(
    private val capture: MutableState<CaptureUiSnapshot>,
    private val assistant: MutableState<AssistantSnapshot>,
) : FlowCollector<Pair<CaptureUiSnapshot, AssistantSnapshot>> {
    override suspend fun emit(value: Pair<CaptureUiSnapshot, AssistantSnapshot>) {
        // Both states are overwritten on every emission, even when one half is unchanged.
        capture.value = value.first
        assistant.value = value.second
    }
}
