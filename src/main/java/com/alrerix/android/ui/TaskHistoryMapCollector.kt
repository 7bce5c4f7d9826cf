/*
 * Sits between the history source and its final collector, rewriting every row and passing the
 * list downstream in the same order.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.TaskHistoryRow
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

class TaskHistoryMapCollector(
    private val downstream: FlowCollector<List<TaskHistoryRow>>,
    private val session: NotesRepository.Session,
) : FlowCollector<List<TaskHistoryRow>> {
    override suspend fun emit(value: List<TaskHistoryRow>) {
        // Inline each row's stored body into its snapshot JSON.
        val mapped = value.map { row ->
            row.copy(snapshot = JSONObject(row.snapshot).put("body", session.store.body(row.bodyRef)).toString())
        }
        downstream.emit(mapped)
    }
}
