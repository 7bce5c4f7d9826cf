/*
 * Turns a capture session's transcribed chunk results into one remote note, so that restarts and
 * repeated taps do not duplicate it. save takes a file lease, then reuses or durably writes a
 * delivery properties file that holds the request id, text and chunk ids. It then calls create and
 * records the returned note id in that same file. unappliedResults reads those files so chunks
 * already sent stay out of the next note.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr
import com.alrerix.android.net.Note
import com.alrerix.android.net.NotesRepository
import java.io.File
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CaptureNoteWriter(
    private val store: CaptureStore,
    private val currentOwner: () -> String,
    private val create: (CaptureNotePayload, String) -> Note,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Drops results whose ids appear in a delivery that already has a noteId. A pending delivery
     * without a noteId does not count, so its chunks still show as unapplied.
     */
    fun unappliedResults(session: CaptureSession): List<Pair<String, String>> {
        require(session.owner == currentOwner())
        val delivered = deliveries(session.id)
            .filter { it.getProperty("noteId") != null }
            .flatMap(::ids)
            .toSet()
        return store.orderedResults(session.id, session.owner).filterNot { it.first in delivered }
    }

    suspend fun save(
        sessionId: String,
        title: String,
        transform: (String) -> String = { it },
    ): Note = withContext(dispatcher) {
        val session = store.get(sessionId)
        val owner = session.owner
        require(owner == currentOwner()) { "Esta captura pertenece a otra cuenta" }
        val directory = store.directory(sessionId)
        val lease = requireNotNull(CaptureLease.acquire(File(directory, "note-delivery.lock"))) {
            tr("La nota ya se está guardando", "The note is already being saved")
        }
        lease.use {
            // A delivery written before a crash or a failed create has no noteId yet. It is resent
            // with its original requestId instead of building a fresh payload.
            val existing = deliveries(sessionId).singleOrNull { it.getProperty("noteId") == null }
            val prepared = existing ?: run {
                check(session.state != CaptureState.RECORDING && session.chunks.none { it.state == ChunkState.WRITING }) {
                    tr("Detén la captura antes de guardar la nota", "Stop the capture before saving the note")
                }
                // Every chunk needs a result first. For example, 3 chunks with 2 results fail
                // here.
                check(store.orderedResults(sessionId, owner).size == session.chunks.size) {
                    "Espera a que terminen todos los tramos"
                }
                val results = unappliedResults(session)
                // Blank results are skipped: ("a","hi"), ("b"," "), ("c","there") join to "hi
                // there".
                val text = results.mapNotNull { it.second.takeIf(String::isNotBlank) }.joinToString(" ")
                check(text.isNotBlank()) { "No hay texto nuevo para guardar" }
                Properties().apply {
                    setProperty("requestId", UUID.randomUUID().toString())
                    setProperty("title", title)
                    setProperty("text", transform(text).also {
                        check(it.isNotBlank()) { tr("No se recibió texto para guardar", "No text was received to save") }
                    })
                    setProperty("source", NotesRepository.sourceFor(session.kind))
                    setProperty("ids", results.joinToString("\n") { it.first })
                    // Written before the remote call, so a retry finds this delivery and sends the
                    // same requestId again.
                    DurableFiles.write(deliveryFile(sessionId, this), this)
                }
            }
            // The owner is rechecked after preparing, so the create call below runs with the owner
            // read at the start. On failure the prepared delivery stays on disk for a later
            // attempt.
            require(owner == currentOwner()) {
                tr("La cuenta cambió. El texto sigue guardado", "The account changed. The text is still saved")
            }
            val note = create(
                CaptureNotePayload(
                    prepared.getProperty("requestId"),
                    prepared.getProperty("title"),
                    prepared.getProperty("text"),
                    prepared.getProperty("source"),
                ),
                owner,
            )
            check(note.id.isNotBlank()) {
                tr(
                    "Falta la confirmación de guardado",
                    "The save confirmation is missing",
                )
            }
            // From here on, unappliedResults excludes this delivery's ids.
            prepared.setProperty("noteId", note.id)
            DurableFiles.write(deliveryFile(sessionId, prepared), prepared)
            // notesSaved becomes true only when nothing is left unapplied, recording has stopped
            // and every chunk is completed.
            val empty = unappliedResults(store.get(sessionId)).isEmpty()
            store.update(sessionId) {
                val complete = empty &&
                    it.state != CaptureState.RECORDING &&
                    it.chunks.all { chunk -> chunk.state == ChunkState.COMPLETED }
                it.copy(notesSaved = complete)
            }
            note
        }
    }

    private fun deliveries(sessionId: String): List<Properties> = store.directory(sessionId)
        .listFiles()
        .orEmpty()
        .filter { it.name.startsWith("note-") && it.extension == "properties" }
        .map(DurableFiles::read)

    private fun ids(properties: Properties): List<String> = properties.getProperty("ids").split('\n')

    private fun deliveryFile(sessionId: String, properties: Properties): File = File(
        store.directory(sessionId),
        "note-${properties.getProperty("requestId")}.properties",
    )
}
