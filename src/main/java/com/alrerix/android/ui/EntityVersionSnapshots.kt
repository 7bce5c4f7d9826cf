/*
 * Saves a version snapshot of an entity in the background, but only when its content differs from
 * the newest stored version. keep returns at once, and the launched coroutine reads the newest
 * version if needed, compares it, then writes.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.flows.tr
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Snapshots are taken on a process-wide IO scope; failures are reported as a
// background notice instead of being thrown to the caller.
object EntityVersionSnapshots {
    /**
     * SupervisorJob stops one failed snapshot from cancelling the other snapshots running on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun keep(
        context: Context,
        kind: String,
        entityId: String,
        title: String,
        content: String,
        newest: String?,
    ) {
        // Only the application context is captured, so the launched work does not keep the
        // caller's context alive.
        val application = context.applicationContext
        scope.launch {
            // If the entity has no remote id yet, the read returns null and the coroutine ends
            // without saving or reporting anything.
            try {
                // Callers that already know the newest content pass it and skip
                // the remote read.
                val latest = newest
                    ?: (readEntityVersions(application, kind, entityId) ?: return@launch).firstOrNull()?.content
                // With no stored versions latest is null, so any content differs and is saved.
                if (entityNeedsVersion(content, latest)) {
                    saveEntityVersion(application, kind, entityId, title, content)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of being reported as a
                // failed save.
                throw error
            } catch (error: Exception) {
                Notices.background(
                    application,
                    "entity-versions",
                    tr(
                        "No se pudo guardar la versión. Revisa tu conexión y vuelve a intentarlo.",
                        "Could not save the version. Check your connection and try again.",
                    ),
                    error,
                )
            }
        }
    }
}
