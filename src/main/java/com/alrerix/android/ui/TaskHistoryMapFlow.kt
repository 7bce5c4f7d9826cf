/*
 * Wraps a history flow so its collectors receive rows with bodies inlined; each collect call
 * subscribes to the source again.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TaskHistoryMapFlow(
    private val source: Flow<List<TaskHistoryRow>>,
    private val session: NotesRepository.Session,
) : Flow<List<TaskHistoryRow>> {
    override suspend fun collect(collector: FlowCollector<List<TaskHistoryRow>>) {
        source.collect(TaskHistoryMapCollector(collector, session))
    }
}
