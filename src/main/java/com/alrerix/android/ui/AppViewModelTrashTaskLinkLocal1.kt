/*
 * Maps a remote task id to its local id, falling back to the remote id when no mapping exists, and
 * returns it only if that task exists locally.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalTasksStore
import com.alrerix.android.net.NotesRepository

internal class `AppViewModelTrashTaskLinkLocal1`(
    private val `session`: NotesRepository.Session,
    private val `remote`: String,
) {
  suspend operator fun `invoke`(): String? {
val local = session.store.dao.localMapping("task", remote)?.localId ?: remote
return local.takeIf { LocalTasksStore(session.store).dao.task(it) != null }
  }
}
