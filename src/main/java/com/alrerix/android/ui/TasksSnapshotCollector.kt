/*
 * Replaces the view model's task and project lists with each received snapshot, but only for the
 * generation it was built with.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.TasksSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class TasksSnapshotCollector(
    private val generation: Long,
    private val model: AppViewModel,
) : FlowCollector<TasksSnapshot> {
    override suspend fun emit(value: TasksSnapshot) {
        // Ignore emissions from an observation that has since been replaced.
        if (generation == model.noteGeneration) {
            // Clearing then refilling reuses the same list objects, so an empty snapshot leaves
            // both lists empty.
            model.tasks.clear(); model.tasks.addAll(value.tasks)
            model.taskProjects.clear(); model.taskProjects.addAll(value.projects)
        }
    }
}
