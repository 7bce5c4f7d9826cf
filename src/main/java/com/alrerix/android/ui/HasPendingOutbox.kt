/*
 * Reports whether any outbox entry is still pending or being sent; entries in other states are
 * ignored.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

internal suspend fun hasPendingOutbox(session: NotesRepository.Session) = session.store.dao.pending().any {
    it.state == "sending" || it.state == "pending"
}
