/*
 * Keeps one flows session per account key, each pairing a local store on that account's database
 * with a synchronizer whose remote calls go out as the current capture owner. Sessions are built
 * lazily and cached; the sync worker holds a session's networkLock around drain and refresh.
 */
package com.alrerix.android.flows

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.net.NotesRepository
import java.util.concurrent.ConcurrentHashMap

object FlowsRepository {
    class Session(val store: FlowsStore, val sync: FlowsSynchronizer) {
        val networkLock = Any()
    }

    private val sessions = ConcurrentHashMap<String, Session>()

    fun opened(): Boolean = sessions.isNotEmpty()

    fun session(context: Context): Session {
        val scope = NotesRepository.account(context) ?: throw IllegalArgumentException("auth_required")
        // With no capture owner, requireNotNull(null) throws IllegalArgumentException, the same
        // exception type as the missing-account case.
        val owner = CaptureRuntime.owner(context) ?: requireNotNull(null)
        val key = scope.key()
        // computeIfAbsent builds a session only for a new key, so later calls reuse the first
        // session's store and owner.
        return sessions.computeIfAbsent(key) {
            val store = FlowsStore(FlowsDatabase.open(context, scope), scope)
            // The synchronizer only acts while the same account and owner are still active.
            Session(store, FlowsSynchronizer(store, SessionRemote(context, owner), {
                NotesRepository.account(context) == scope &&
                    CaptureRuntime.owner(context) == owner
            }))
        }
    }
}
