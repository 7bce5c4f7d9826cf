/*
 * Declares the reads and writes on the task tables: tasks, task projects and task history. The put
 * methods replace a stored row with the same key, the observe methods hand back a Flow that emits
 * again when its table changes, and the nullable lookups return null when nothing matches.
 */
package com.alrerix.android.local

import kotlinx.coroutines.flow.Flow

interface TasksDao {
    fun putTask(row: TaskRow)

    fun putProject(row: ProjectRow)

    fun putHistory(row: TaskHistoryRow)

    fun observeTasks(): Flow<List<TaskRow>>

    /**
     * Pinned projects come first.
     */
    fun observeProjects(): Flow<List<ProjectRow>>

    /**
     * Newest history entries first.
     */
    fun observeHistory(): Flow<List<TaskHistoryRow>>

    fun tasks(): List<TaskRow>

    fun task(id: String): TaskRow?

    fun projects(): List<ProjectRow>

    fun project(id: String): ProjectRow?

    fun deleteTask(id: String)

    fun deleteProject(id: String)
}
