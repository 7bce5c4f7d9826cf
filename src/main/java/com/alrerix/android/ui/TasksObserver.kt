/*
 * Collects the local task store's snapshots on the IO dispatcher and gives each one to a
 * generation-checked collector.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalTasksStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun observeTasks(taskStore: LocalTasksStore, generation: Long, model: AppViewModel) {
    taskStore.observe().flowOn(Dispatchers.IO).collect(TasksSnapshotCollector(generation, model))
}
