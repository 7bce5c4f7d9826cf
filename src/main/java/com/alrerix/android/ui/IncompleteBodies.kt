package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

/** True when any of the ids has no local row or no body yet. */
internal fun hasIncompleteBodies(missing: List<String>, session: NotesRepository.Session) =
    missing.any { session.store.dao.note(it)?.bodyRef == null }
