/*
 * Builds the list of on-device recordings for the current account from the capture store's
 * sessions, and deletes one of them through the same store. Each Recording returned by list
 * carries the session, chunk, owner and application context that delete needs. A Recording built
 * without a context makes delete return without doing anything. Problems are not thrown to the
 * caller; they are reported to the store as CaptureIssue entries with a KEEP or RETRY action.
 */
package com.alrerix.android.audio

import android.content.Context
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureIssue
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.flows.tr
import java.io.File
import java.text.DateFormat
import java.util.Date

/** Grabaciones que quedaron en el teléfono, leídas desde el almacén de capturas. */
object LocalRecordings {
    /**
     * The internal fields are filled only by list; their defaults leave a Recording that cannot be
     * deleted.
     */
    data class Recording(
        val file: File,
        val sizeBytes: Long,
        val modified: Long,
        val transcribed: Boolean,
        internal val sessionId: String = "",
        internal val chunkId: String = "",
        internal val owner: String = "",
        internal val context: Context? = null
    ) {
        val name: String get() = file.name
        /**
         * Shows the session creation time, not the file's own modification time, formatted in the
         * device's default locale.
         */
        val whenLabel: String
            get() =
                DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                    .format(Date(modified))
        /**
         * Example: 1,536 bytes gives "1.5 KB"; the default locale decides the decimal separator.
         */
        val sizeLabel: String get() =
            "%.1f KB".format(sizeBytes / 1024.0)
    }

    fun list(context: Context): List<Recording> {
        val runtime = CaptureRuntime.get(context)
        val store = runtime.store
        // Without an owner nothing is listed, and the check for old recordings is skipped as well.
        val owner = CaptureRuntime.owner(context) ?: return emptyList()
        // Grabaciones antiguas sin cuenta: se avisa de ellas y no se envían.
        val explained = (File(context.filesDir, "recordings/dictation").listFiles() ?: emptyArray()).count {
            it.extension == "m4a"
        }
        if (explained > 0) {
            store.report(
                CaptureIssue(
                    "Hay $explained grabaciones antiguas sin cuenta identificada. Se conservan sin enviarlas",
                    CaptureAction.KEEP
                )
            )
        }
        // Every chunk of a session gets the session's createdAt, so they tie on the sort key; the
        // stable sort keeps them in chunk order.
        return store.sessions.value
            .filter { it.owner == owner }
            .flatMap { session ->
                session.chunks
                    // Los chunks que aún se están escribiendo no se listan.
                    .filter { it.state != ChunkState.WRITING }
                    .map { chunk ->
                        val file = store.original(session, chunk)
                        Recording(
                            file = file,
                            sizeBytes = file.length(),
                            modified = session.createdAt,
                            transcribed = store.result(session, chunk) != null,
                            sessionId = session.id,
                            chunkId = chunk.id,
                            owner = owner,
                            context = context.applicationContext
                        )
                    }
            }
            .sortedByDescending { it.modified }
    }

    /** Borra el chunk de la grabación en el almacén; los fallos se reportan. */
    fun delete(recording: Recording) {
        val context = recording.context ?: return
        val store = CaptureRuntime.get(context).store
        try {
            // La cuenta puede haber cambiado con la lista abierta.
            require(CaptureRuntime.owner(context) == recording.owner) {
                tr(
                    "La cuenta cambió. No se borró el audio",
                    "The account changed. The audio was not deleted"
                )
            }
            store.deleteChunk(
                recording.sessionId,
                recording.chunkId,
                recording.owner,
                true
            )
        } catch (e: Exception) {
            store.report(
                CaptureIssue(
                    tr(
                        "No se pudo borrar la grabación: {0}",
                        "Could not delete the recording: {0}",
                        e.message
                    ),
                    CaptureAction.RETRY
                )
            )
        }
    }
}
