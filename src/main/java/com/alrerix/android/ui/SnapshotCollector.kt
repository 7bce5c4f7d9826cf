/*
 * Feeds each capture and assistant pair from a flow into two Compose states, so the UI can read
 * each snapshot on its own.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrerix.android.assistant.AssistantSnapshot
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import kotlinx.coroutines.flow.FlowCollector

/** Latches each emitted pair into its own mutable state. */
private class SnapshotPairCollector(
    private val capture: MutableState<CaptureUiSnapshot>,
    private val assistant: MutableState<AssistantSnapshot>,
) : FlowCollector<Pair<CaptureUiSnapshot, AssistantSnapshot>> {
    override suspend fun emit(value: Pair<CaptureUiSnapshot, AssistantSnapshot>) {
        // Both states are overwritten on every emission, even when one half is unchanged.
        capture.value = value.first
        assistant.value = value.second
    }
}

/*
 * Copies each capture UI snapshot into Compose state and publishes it to TranscriptNextSteps with
 * the owner and since time. It reports a failure through reportFailure only when a settings
 * error first appears. Snapshots that arrive while the repository is inactive are dropped.
 */
internal class SnapshotCollector(
    private val repo: CaptureUiRepository,
    private val owner: String,
    private val since: Long,
    private val snapshotState: MutableState<CaptureUiSnapshot>,
    private val context: Context,
    private val vm: AppViewModel,
    private val actionError: String,
) : FlowCollector<CaptureUiSnapshot> {
    override suspend fun emit(snapshot: CaptureUiSnapshot) {
        // A dropped snapshot leaves the state as it was, so the next error check compares against
        // the last accepted snapshot.
        if (!repo.active()) return
        val before = snapshotState.value
        // This read must come before the state is overwritten, so the check compares the old
        // snapshot with the new one.
        val hadError = before.settings["error"] != null
        snapshotState.value = snapshot
        TranscriptNextSteps.publish(owner, snapshot, since)
        // Report only when an error newly appears, not on every snapshot that still carries it.
        if (!hadError && snapshot.settings["error"] != null) {
            reportFailure(context, owner, vm, actionError)
        }
    }
}
