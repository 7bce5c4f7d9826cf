/*
 * Turns each outbox listing into the view model's tasksPending and tasksStuck values, ignoring
 * stale generations.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.OutboxOperation
import kotlinx.coroutines.flow.FlowCollector

internal class PendingOperationsCollector(
    private val generation: Long,
    private val model: AppViewModel,
) : FlowCollector<List<OutboxOperation>> {
    override suspend fun emit(value: List<OutboxOperation>) {
        if (generation == model.noteGeneration) {
            model.tasksPending = value.count {
                // Counts task and taskProject operations not marked resolved_locally; for example,
                // three such operations with one resolved give 2.
                it.entityType in setOf("task", "taskProject") && it.lastError != "resolved_locally"
            }
            model.tasksStuck = stuckTasks(value)
        }
    }
}
