/*
 * Turns each emitted list of named sync-state entries into the view model's task error, notice,
 * reminder flags and clipboard count. Emissions are dropped once the view model's note generation
 * no longer matches the collector's.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.SyncState
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class SyncStateCollector(
    private val generation: Long,
    private val viewModel: AppViewModel,
) : FlowCollector<List<SyncState>> {
    override suspend fun emit(value: List<SyncState>) {
        if (generation != viewModel.noteGeneration) return
            // The first state with a given name wins.
            val values = buildMap<String, String?> {
                for (state in value) {
                    if (state.name !in this) put(state.name, state.value)
                }
            }
            viewModel.tasksIssue = values["tasksError"]?.takeIf { it.isNotBlank() }
            viewModel.tasksNotice = values["tasksNotice"].orEmpty()
            // && binds tighter than ||, so "suggested" always gives true, "required" gives true
            // only while reminderRequiredClosed is false, and anything else gives false.
            viewModel.tasksReminderPermission = values["tasksReminderPermission"] == "required" &&
                !viewModel.reminderRequiredClosed ||
                values["tasksReminderPermission"] == "suggested"
            viewModel.tasksReminderRequired = values["tasksReminderPermission"] == "required"
            viewModel.taskClipboardCount = values["taskClipboard"]?.let { 
                // A missing entry or a missing "ids" array both count as 0.
                JSONObject(it).optJSONArray("ids")?.length() ?: 0 
            } ?: 0
    }
}
