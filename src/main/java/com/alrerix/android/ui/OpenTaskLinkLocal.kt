/*
 * Resolves a task id to its locally mapped id, or returns the given id unchanged when no mapping
 * exists.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

fun openTaskLinkLocal(session: NotesRepository.Session, id: String): String {
    return session.store.dao.localMapping("task", id)?.localId ?: id
}
