/*
 * Replaces the view model's task history with each emitted list, but only while this collector's
 * generation still matches the model's.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.TaskHistoryRow
import kotlinx.coroutines.flow.FlowCollector

internal class TaskHistoryCollector(
    private val generation: Long,
    private val model: AppViewModel,
) : FlowCollector<List<TaskHistoryRow>> {
    override suspend fun emit(value: List<TaskHistoryRow>) {
        if (generation == model.noteGeneration) {
            model.taskHistory.clear(); model.taskHistory.addAll(value)
        }
    }
}
