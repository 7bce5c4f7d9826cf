/*
 * Collects the session's folder flow into a FoldersCollector, with upstream work moved to
 * Dispatchers.IO by flowOn.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn

internal suspend fun AppViewModel.collectFolders(
    session: NotesRepository.Session,
    generation: Long,
) {
    NotesRepository.observeFolders(session).flowOn(Dispatchers.IO).collect(FoldersCollector(generation, this))
}
