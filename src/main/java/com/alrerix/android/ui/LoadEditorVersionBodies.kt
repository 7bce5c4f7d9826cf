/*
 * Gathers a note's current body plus up to limit version bodies for the editor. Each network step
 * runs under the session's networkLock, and failures are logged rather than thrown.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.CancellationException
import kotlin.concurrent.withLock

internal fun loadEditorVersionBodies(
    session: NotesRepository.Session,
    noteId: String,
    limit: Int,
): AppViewModel.VersionBodies {
    // A failed version cache refresh only marks the result unavailable. Cancellation is still
    // rethrown.
    val unavailable = try {
        session.networkLock.withLock { session.synchronizer.cacheEditorVersions(noteId) }
        false
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Log.w("AppViewModel", "Account versions not read", exception)
        true
    }
    val currentBody = session.store.dao.note(noteId)?.bodyRef
        ?.let(session.store::body)
        .orEmpty()
    // After a failed refresh, versions without a local bodyRef are dropped before limit is
    // applied. With limit 10 and five versions, two of them lacking bodyRef, at most three remain.
    val cached = session.store.dao.versions(noteId).filterNot { version ->
        unavailable && version.bodyRef == null
    }.take(limit).mapNotNull { version ->
        try {
            version to session.networkLock.withLock {
                session.synchronizer.readEditorVersion(noteId, version.id)
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            Log.w("AppViewModel", "Version body not read", exception)
            // A version whose body cannot be read is skipped instead of failing the whole list.
            null
        }
    }
    return AppViewModel.VersionBodies(currentBody, cached, unavailable)
}
