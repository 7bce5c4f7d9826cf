/*
 * Pulls remote changes through the session's synchronizer, passing the session's network lock.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

private suspend fun refreshLiveChanges(session: NotesRepository.Session) = session.synchronizer.refreshChanges(session.networkLock)
