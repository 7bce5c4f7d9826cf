/*
 * Reads task history from the store, inlines the bodies and copies the result into the view model
 * for one generation.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun observeTaskHistory(taskStore: LocalTasksStore, session: NotesRepository.Session, generation: Long, model: AppViewModel) {
    // flowOn moves the source and the body lookups onto IO, while the view-model writes stay on
    // the caller's dispatcher.
    TaskHistoryMapFlow(taskStore.dao.observeHistory(), session).flowOn(Dispatchers.IO).collect(TaskHistoryCollector(generation, model))
}
