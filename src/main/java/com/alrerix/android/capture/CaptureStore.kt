/*
 * Stores each capture session as a directory under root, holding a session.properties file, one
 * original file per chunk and optional per-chunk .result receipts, and publishes the parsed list
 * through the sessions flow. Every mutating call runs inside exclusive: it reads the session from
 * disk, applies a change, writes it with save and reloads every directory with refresh, so the
 * flow follows what is on disk. User-facing problems collect in issues through report. Chunks move
 * through WRITING, SAVED, PENDING_UPLOAD, TRANSCRIBING, COMPLETED and ERROR, and recover rebuilds
 * consistent states for sessions that no process holds.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr
import com.alrerix.android.net.UsageEvents
import java.io.File
import java.io.RandomAccessFile
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CaptureStore(val root: File) {

    companion object {
        // Un candado por directorio, compartido por todas las instancias
        // del proceso que abren el mismo almacenamiento.
        private val locks = ConcurrentHashMap<String, Any>()
    }

    /**
     * The key is the canonical path, so two instances built from different spellings of the same
     * directory share one monitor.
     */
    private val lock = locks.getOrPut(root.canonicalPath) { Any() }

    // El candado en memoria excluye a los hilos de este proceso y el
    // FileLock a los demás procesos que abren el mismo directorio.
    private fun <T> exclusive(block: () -> T): T = synchronized(lock) {
        // The lock file is opened on every call, and FileChannel.lock blocks until other processes
        // release it. Both are closed when block returns or throws. read, save, refresh and
        // loadSessions take no lock of their own and rely on the caller's exclusive block.
        RandomAccessFile(File(root, "store.lock"), "rw").use { file ->
            file.channel.lock().use { block() }
        }
    }

    /**
     * Only refresh and recover replace this value, and both run under exclusive. Sessions stay
     * sorted by createdAt.
     */
    private val mutableSessions = MutableStateFlow<List<CaptureSession>>(emptyList())
    private val mutableIssues = MutableStateFlow<List<CaptureIssue>>(emptyList())
    val sessions: StateFlow<List<CaptureSession>> = mutableSessions.asStateFlow()
    val issues: StateFlow<List<CaptureIssue>> = mutableIssues.asStateFlow()

    fun report(issue: CaptureIssue) {
        // distinct drops an issue equal to one already listed, so the same unreadable capture
        // reported on every refresh appears once.
        mutableIssues.value = (mutableIssues.value + issue).distinct()
    }

    init {
        // mkdirs is only tried when the directory is missing. If it fails, for example because the
        // path is an ordinary file, the constructor throws IllegalStateException.
        if (!root.isDirectory && !root.mkdirs()) {
            error("No se pudo abrir el almacenamiento de capturas")
        }
        // The first load runs under the lock, so sessions reflects the disk as soon as
        // construction ends. Unreadable directories go to issues instead of failing the
        // constructor.
        exclusive { refresh() }
    }

    fun directory(id: String): File {
        // Only ASCII letters, digits and hyphens pass, so an id is always a single path component
        // and never contains a separator or a dot. UUID strings from create qualify. Anything else
        // throws IllegalArgumentException.
        require(id.matches(Regex("[a-zA-Z0-9-]+")))
        return File(root, id)
    }

    fun original(session: CaptureSession, chunk: CaptureChunk): File =
        File(directory(session.id), chunk.originalName)

    /**
     * Reads the file directly instead of the sessions flow, so writes made by another process are
     * visible.
     */
    fun get(id: String): CaptureSession = exclusive { read(directory(id)) }

    fun create(
        owner: String,
        kind: CaptureKind,
        destination: CaptureDestination = CaptureDestination(),
        source: String? = null,
    ): CaptureSession = exclusive {
        require(owner.isNotBlank()) { tr("Inicia sesión antes de crear una captura", "Sign in before creating a capture") }
        // Fields not passed here take the CaptureSession constructor defaults.
        val session = CaptureSession(
            id = UUID.randomUUID().toString(), owner = owner, kind = kind,
            destination = destination, createdAt = System.currentTimeMillis(), source = source,
        )
        save(session)
        refresh()
        session
    }

    // La identidad, el dueño y el tipo de una captura no pueden cambiar.
    fun update(id: String, change: (CaptureSession) -> CaptureSession): CaptureSession =
        exclusive {
            // The session is read fresh under the lock, so change sees the latest disk state even
            // if the flow is stale. If change throws, nothing is written.
            val current = read(directory(id))
            val next = change(current)
            // A change that alters one of these fields throws IllegalArgumentException before
            // save, and the stored session stays untouched.
            require(next.id == current.id && next.owner == current.owner && next.kind == current.kind)
            save(next)
            refresh()
            next
        }

    // Cambia un solo tramo de la captura; falla si el tramo no existe.
    fun updateChunk(sessionId: String, chunkId: String, change: (CaptureChunk) -> CaptureChunk): CaptureSession =
        update(sessionId) { session ->
            check(session.chunks.any { it.id == chunkId })
            // Only the matching chunk goes through change. The check above throws
            // IllegalStateException for an unknown chunkId, which aborts the whole update.
            session.copy(chunks = session.chunks.map { if (it.id == chunkId) change(it) else it })
        }

    // Abre un tramo nuevo al final. La extensión se limpia y, si queda
    // vacía, se usa «bin».
    fun reserve(id: String, extension: String, contentType: String, pcm: Boolean): CaptureChunk {
        // The id is generated before taking the lock, and the original file name is built from it.
        val chunkId = UUID.randomUUID().toString()
        return update(id) { session ->
            check(session.chunks.none { it.state == ChunkState.WRITING }) { "Ya hay un tramo abierto" }
            // The new index is one past the highest existing index, not the chunk count. Indexes 0
            // and 2 give 3, and an empty session gives 0. Numbers freed by deleteChunk are
            // therefore never reused.
            val index = (session.chunks.maxOfOrNull(CaptureChunk::index) ?: -1) + 1
            // ".M4A?" becomes "M4A", "tar.gz" becomes "targz", and "..." becomes "bin". The result
            // is at most 10 characters.
            val extension = extension.replace(Regex("[^a-zA-Z0-9]"), "").take(10).ifBlank { "bin" }
            // The chunk is appended at the end, which is why the returned session's chunks.last()
            // is the chunk just created.
            session.copy(
                chunks = session.chunks + CaptureChunk(
                    id = chunkId,
                    index = index,
                    originalName = "$chunkId.$extension",
                    contentType = contentType,
                    pcm = pcm,
                ),
            )
        }.chunks.last()
    }

    // Busca el tramo cuyo original o cuya entrega (.handoff) es este archivo.
    fun find(file: File): Pair<CaptureSession, CaptureChunk>? = exclusive {
        // Both sides are canonicalised, so relative paths or links to the same file match. Every
        // session is read from disk, the first match wins, and no match gives null.
        val target = file.canonicalFile
        loadSessions().firstNotNullOfOrNull { session ->
            session.chunks.firstOrNull { chunk ->
                original(session, chunk).canonicalFile == target ||
                    File(directory(session.id), "${chunk.id}.handoff").canonicalFile == target
            }?.let { session to it }
        }
    }

    /**
     * Takes no lock. complete calls it inside exclusive, while orderedResults and recoverSession
     * rely on their own callers.
     */
    fun result(session: CaptureSession, chunk: CaptureChunk): String? {
        val file = File(directory(session.id), "${chunk.id}.result")
        // A missing receipt means the chunk has no result yet. Recovery uses that to tell
        // completed chunks from the rest.
        if (!file.exists()) return null
        val saved = DurableFiles.read(file)
        // El nombre solo no prueba de quién es el texto.
        check(saved.getProperty("requestId") == chunk.requestId) {
            "El recibo no corresponde al tramo"
        }
        // A receipt whose requestId matches but has no text key throws IllegalArgumentException,
        // which is different from returning null.
        return saved.getProperty("text")
            ?: throw IllegalArgumentException("El recibo no contiene el texto")
    }

    // El texto queda antes de publicar el tramo completo: un cierre entre
    // ambas fronteras se repara; una publicación sin texto miente.
    fun complete(id: String, chunkId: String, text: String) {
        // The same text can be completed again without error, because the existing receipt is
        // reused. A different text throws IllegalStateException and leaves both the receipt and
        // the session as they were.
        exclusive {
            val session = read(directory(id))
            // single throws NoSuchElementException when chunkId is unknown, before anything is
            // written.
            val chunk = session.chunks.single { it.id == chunkId }
            val prior = result(session, chunk)
            if (prior != null && prior != text) {
                error("Ya existe otro resultado para este tramo. Conservamos el anterior")
            }
            if (prior == null) {
                val receipt = File(directory(id), "$chunkId.result")
                DurableFiles.write(receipt, Properties().apply {
                    setProperty("requestId", chunk.requestId)
                    setProperty("text", text)
                })
            }
            val chunks = session.chunks.map {
                if (it.id == chunkId) it.copy(state = ChunkState.COMPLETED, issue = null) else it
            }
            // A session still recording or paused keeps its state. A kept session becomes SAVED.
            // Otherwise the session is COMPLETED only when every chunk is. Example: three chunks,
            // two completed, in PENDING_UPLOAD: completing the third yields COMPLETED.
            val settled = if (session.state == CaptureState.RECORDING || session.state == CaptureState.PAUSED)
                session.state
            else if (session.kept) CaptureState.SAVED
            else if (chunks.all { it.state == ChunkState.COMPLETED }) CaptureState.COMPLETED
            else CaptureState.PENDING_UPLOAD
            save(session.copy(state = settled, issue = null, chunks = chunks))
            refresh()
            // The event fires only on the transition into COMPLETED, so a repeated complete on an
            // already completed session reports nothing.
            if (settled == CaptureState.COMPLETED && session.state != CaptureState.COMPLETED) {
                // The chunk just completed uses the text passed in. The others read their
                // receipts, and a missing receipt counts as empty. If any receipt read throws,
                // only this chunk's text decides.
                val didHear = runCatching {
                    chunks.any { tramo ->
                        val words = if (tramo.id == chunkId) text else result(session, tramo) ?: ""
                        heard(words).isNotBlank()
                    }
                }.getOrDefault(heard(text).isNotBlank())
                UsageEvents.inAppDictationFinished(session, if (didHear) "ok" else "empty")
            }
        }
    }

    // Textos de los tramos en orden, hasta el primero que aún no tiene
    // resultado.
    fun orderedResults(id: String, owner: String): List<Pair<String, String>> {
        // The lock is released after get, so the receipts below are read outside it.
        val session = get(id)
        require(session.owner == owner) { "Esta captura pertenece a otra cuenta" }
        // Stops at the first chunk without a receipt. With indexes 0, 1 and 2 and receipts for 0
        // and 2, only chunk 0 is returned. Each pair is requestId to the heard text.
        return session.chunks
            .sortedBy { it.index }
            .takeWhile { result(session, it) != null }
            .map { it.requestId to heard(requireNotNull(result(session, it))) }
    }

    fun queue(id: String, owner: String): CaptureSession =
        update(id) { session ->
            require(session.owner == owner) { "Esta captura pertenece a otra cuenta" }
            // A paused session can be queued, but one still recording cannot.
            check(session.state != CaptureState.RECORDING) {
                "Pausa la captura antes de transcribirla"
            }
            check(session.chunks.isNotEmpty()) { "La captura no contiene tramos" }
            // Un tramo sin sellar no es una copia completa: no se puede
            // mandar como si fuera audio.
            check(session.chunks.none { it.state == ChunkState.WRITING }) {
                tr(
                    "La importación está incompleta. Conserva el original e importa de nuevo",
                    "The import is incomplete. Keep the original and import it again",
                )
            }
            // kept is cleared, which undoes keep or cancel. The session becomes PENDING_UPLOAD
            // even when every chunk is already completed.
            session.copy(
                state = CaptureState.PENDING_UPLOAD,
                pauseReason = null,
                issue = null,
                kept = false,
                chunks = session.chunks.map {
                    // COMPLETED and TRANSCRIBING chunks keep their state. SAVED, ERROR and any
                    // other state become PENDING_UPLOAD with the issue cleared.
                    if (it.state == ChunkState.COMPLETED || it.state == ChunkState.TRANSCRIBING) it
                    else it.copy(state = ChunkState.PENDING_UPLOAD, issue = null)
                },
            )
        }

    // Vuelve a poner en cola un solo tramo, si ya se copió entero.
    fun queueChunk(id: String, chunkId: String, owner: String): CaptureSession =
        update(id) { session ->
            require(session.owner == owner) { "Esta captura pertenece a otra cuenta" }
            check(session.state != CaptureState.RECORDING) {
                "Pausa la captura antes de transcribirla"
            }
            // single throws NoSuchElementException when the chunk id is unknown.
            val chunk = session.chunks.single { it.id == chunkId }
            check(chunk.state != ChunkState.WRITING) {
                tr(
                    "La copia de este tramo está incompleta",
                    "The copy of this part is incomplete",
                )
            }
            // kept is left as it is. In a kept session, complete will still settle the session to
            // SAVED.
            session.copy(
                // Un tramo ya completado no cambia el estado de la captura.
                state = if (chunk.state == ChunkState.COMPLETED) session.state
                else CaptureState.PENDING_UPLOAD,
                pauseReason = null,
                issue = null,
                chunks = session.chunks.map {
                    // A chunk already transcribing or completed is left alone, even though
                    // pauseReason and the session issue are still cleared.
                    if (it.id == chunkId &&
                        it.state != ChunkState.COMPLETED && it.state != ChunkState.TRANSCRIBING
                    ) {
                        it.copy(state = ChunkState.PENDING_UPLOAD, issue = null)
                    } else it
                },
            )
        }

    // Pone en cola un tramo ya sellado, salvo que la captura se haya
    // conservado.
    fun queueSealedChunk(id: String, chunkId: String, owner: String): CaptureSession =
        update(id) { current ->
            require(current.owner == owner) { "Esta captura pertenece a otra cuenta" }
            // Unlike queueChunk, this runs while recording is in progress. It only refuses a chunk
            // that is still open.
            val chunk = current.chunks.single { it.id == chunkId }
            check(chunk.state != ChunkState.WRITING) { "El tramo sigue abierto" }
            // A kept session is returned unchanged, but update still saves it and refreshes.
            if (current.kept) current
            else {
                current.copy(chunks = current.chunks.map {
                    // Only a SAVED chunk moves to PENDING_UPLOAD. The session state is not
                    // touched.
                    if (it.id == chunkId && it.state == ChunkState.SAVED)
                        it.copy(state = ChunkState.PENDING_UPLOAD)
                    else it
                })
            }
        }

    fun forgetExpiredJobs(id: String, owner: String): CaptureSession =
        update(id) { session ->
            require(session.owner == owner) { "Esta captura pertenece a otra cuenta" }
            session.copy(chunks = session.chunks.map {
                // Clearing jobId and uploaded makes the chunk look as if it had never been sent.
                // The chunk state is kept as it is.
                if (it.expired) it.copy(jobId = null, uploaded = false, expired = false) else it
            })
        }

    /**
     * Refused while recording or while any chunk is transcribing. WRITING chunks keep their state.
     */
    fun keep(id: String): CaptureSession =
        update(id) { current ->
            check(
                current.state != CaptureState.RECORDING &&
                    current.chunks.none { it.state == ChunkState.TRANSCRIBING },
            )
            current.copy(
                state = CaptureState.SAVED,
                kept = true,
                chunks = current.chunks.map {
                    // Pending chunks become SAVED, so they leave the upload queue until queue or
                    // queueSealedChunk puts them back.
                    if (it.state == ChunkState.PENDING_UPLOAD) it.copy(state = ChunkState.SAVED) else it
                },
            )
        }

    fun configure(id: String, owner: String, options: CaptureOptions): CaptureSession =
        update(id) { session ->
            require(session.owner == owner)
            // Las opciones solo cambian mientras ningún tramo se haya enviado.
            check(session.chunks.none {
                // A chunk with a remote job, in transcription or completed freezes the options. A
                // wrong owner throws IllegalArgumentException.
                it.jobId != null || it.state == ChunkState.TRANSCRIBING ||
                    it.state == ChunkState.COMPLETED
            })
            session.copy(options = options)
        }

    // Cancelar conserva los tramos guardados y deja la cancelación como
    // razón de la pausa.
    fun cancel(id: String, owner: String): CaptureSession {
        // Unlike keep, this refuses open WRITING chunks but allows TRANSCRIBING ones.
        val retornado = update(id) { session ->
            require(session.owner == owner)
            check(
                session.state != CaptureState.RECORDING &&
                    session.chunks.none { it.state == ChunkState.WRITING },
            )
            session.copy(
                state = CaptureState.SAVED,
                kept = true,
                pauseReason = PauseReason.CANCELLED,
                chunks = session.chunks.map {
                    if (it.state == ChunkState.PENDING_UPLOAD) it.copy(state = ChunkState.SAVED) else it
                },
            )
        }
        // The event is sent after the lock is released, and only when update returned without
        // throwing.
        UsageEvents.inAppDictationFinished(retornado, "cancelled")
        return retornado
    }

    // Una captura «grabando» cuyo candado se puede tomar quedó huérfana;
    // si hay alguna, se recupera. Devuelve si halló un huérfano.
    fun recoverOrphans(): Boolean {
        // This reads the cached sessions flow. A non-null lease means no process holds the
        // recording lock. The lease is closed at once so recover can take it again, and any stops
        // at the first orphan.
        val orphaned = sessions.value.any { session ->
            session.state == CaptureState.RECORDING &&
                CaptureLease.acquire(File(directory(session.id), "recording.lock"))
                    ?.also { it.close() } != null
        }
        // recover then processes every session, not only the orphan found.
        if (orphaned) recover()
        return orphaned
    }

    // Conserva los dictados varados y devuelve los ids que se pudieron
    // conservar.
    fun settleStrandedDictations(live: Set<String>): List<String> =
        strandedDictations(sessions.value, live).mapNotNull { id ->
            try {
                keep(id)
                id
            } catch (failure: Exception) {
                null
            }
        }

    // Repara las capturas que ningún proceso sostiene: sus tramos vuelven
    // a un estado que la cola sabe retomar.
    fun recover(): List<CaptureSession> = exclusive {
        // The flow is set to the recovered list directly instead of calling refresh. A session
        // that failed outside its chunks appears here as ERROR, but that copy is never written to
        // disk.
        loadSessions().map { session -> recoverSession(session) }.also {
            mutableSessions.value = it
        }
    }

    private fun recoverSession(session: CaptureSession): CaptureSession {
        // Si el candado de grabación está tomado, otro proceso sigue con la captura.
        val lease = CaptureLease.acquire(File(directory(session.id), "recording.lock")) ?: return session
        return try {
            // Each chunk's upload lock is taken and released in turn. If any one is held, an
            // upload is running and the session is returned unchanged.
            if (!session.chunks.all { chunk ->
                    val uploadLease = CaptureLease.acquire(File(directory(session.id), "${chunk.id}.upload.lock"))
                        ?: return@all false
                    uploadLease.close()
                    true
                }
            ) return session
            val previous = session.state == CaptureState.RECORDING
            // changed starts true for a session that was recording, so it is always rewritten as
            // paused even when no chunk changes.
            var changed = previous
            val chunks = session.chunks.map { chunk ->
                try {
                    // A receipt wins over the stored state. A crash after the receipt was written
                    // but before the session was saved is repaired here to COMPLETED. A receipt
                    // for another request throws and ends in the catch below.
                    val completed = result(session, chunk) != null
                    when {
                        completed -> {
                            changed = changed || chunk.state != ChunkState.COMPLETED
                            chunk.copy(state = ChunkState.COMPLETED, issue = null)
                        }
                        // Completado sin recibo: se conservan el audio y la
                        // identidad remota y el tramo queda en error.
                        chunk.state == ChunkState.COMPLETED -> {
                            changed = true
                            chunk.copy(
                                state = ChunkState.ERROR,
                                issue = CaptureIssue(
                                    "Falta el resultado durable de este tramo. Conservamos el audio y la identidad remota",
                                    CaptureAction.RETRY,
                                ),
                            )
                        }
                        chunk.state == ChunkState.WRITING && chunk.pcm -> {
                            val wav = original(session, chunk)
                            // A missing file, or one shorter than 44 bytes, is treated as a chunk
                            // that wrote no audio.
                            if (wav.exists() && wav.length() >= 44) {
                                changed = true
                                // The chunk is sealed as SAVED and final, and its level comes from
                                // WavAudio.repair.
                                chunk.copy(
                                    state = ChunkState.SAVED,
                                    level = WavAudio.repair(wav),
                                    isFinal = true,
                                )
                            } else {
                                changed = true
                                chunk.copy(
                                    state = ChunkState.ERROR,
                                    issue = CaptureIssue(
                                        tr(
                                            "El último tramo no llegó a escribir audio. Los anteriores se conservan",
                                            "The last part did not write any audio. The earlier parts are kept",
                                        ),
                                        CaptureAction.KEEP,
                                    ),
                                )
                            }
                        }
                        // Una copia sin sellar que no es PCM no se puede
                        // reparar: se pide importarla de nuevo.
                        chunk.state == ChunkState.WRITING -> {
                            changed = true
                            // The state stays WRITING and only an issue is added, so queue keeps
                            // refusing the session and the session state below becomes ERROR.
                            chunk.copy(
                                issue = CaptureIssue(
                                    tr(
                                        "La copia de audio quedó incompleta. Conservamos los bytes recibidos",
                                        "The audio copy is incomplete. The bytes received are kept",
                                    ),
                                    CaptureAction.IMPORT_AGAIN,
                                ),
                            )
                        }
                        // Un enlace en curso sin trabajo remoto no se puede
                        // retomar: queda en error para reintentarlo.
                        chunk.state == ChunkState.TRANSCRIBING && chunk.contentType == "text/uri-list" &&
                            chunk.jobId == null -> {
                            changed = true
                            chunk.copy(
                                state = ChunkState.ERROR,
                                issue = CaptureIssue("link_cut", CaptureAction.RETRY),
                            )
                        }
                        // Una transcripción interrumpida vuelve a pendiente.
                        chunk.state == ChunkState.TRANSCRIBING -> {
                            changed = true
                            // jobId and uploaded are kept as they are, and only the state goes
                            // back to pending.
                            chunk.copy(state = ChunkState.PENDING_UPLOAD)
                        }
                        else -> chunk
                    }
                } catch (failure: Exception) {
                    // Un tramo que no se puede recuperar queda en error sin
                    // tocar sus archivos ni los de los demás tramos.
                    changed = true
                    // The chunk number in the message is index plus one.
                    val issue = CaptureIssue(
                        "No se pudo recuperar el tramo ${chunk.index + 1}. " +
                            "Conservamos sus archivos: ${failure.message}",
                        CaptureAction.KEEP,
                    )
                    // The issue is also reported to the issues flow, in addition to being attached
                    // to the chunk.
                    report(issue)
                    chunk.copy(
                        state = ChunkState.ERROR,
                        issue = issue,
                    )
                }
            }
            // The cases are checked in order. A recording session becomes PAUSED even if some
            // chunks failed. A non-empty all-completed session becomes COMPLETED. Any open or
            // failed chunk gives ERROR. Anything else gives SAVED, so a session holding SAVED and
            // PENDING_UPLOAD chunks ends as SAVED. kept is not changed.
            val recovered = if (!changed) session else session.copy(
                state = when {
                    // Una grabación interrumpida queda en pausa.
                    session.state == CaptureState.RECORDING -> CaptureState.PAUSED
                    chunks.isNotEmpty() && chunks.all { it.state == ChunkState.COMPLETED } ->
                        CaptureState.COMPLETED
                    // Un tramo abierto o con error deja la captura en error.
                    chunks.any { it.state == ChunkState.WRITING || it.state == ChunkState.ERROR } ->
                        CaptureState.ERROR
                    else -> CaptureState.SAVED
                },
                pauseReason = if (session.state == CaptureState.RECORDING) PauseReason.PROCESS_DIED
                else session.pauseReason,
                chunks = chunks,
            )
            // The identity check skips the write for sessions that needed no repair.
            if (recovered !== session) save(recovered)
            recovered
        // Un fallo fuera de los tramos deja la captura en error con todos
        // sus archivos.
        } catch (failure: Exception) {
            // Reached when a lock acquisition or the save fails.
            val issue = CaptureIssue(
                "No se pudo recuperar una parte de ${session.id}. " +
                    "Conservamos todos sus archivos: ${failure.message}",
                CaptureAction.KEEP,
            )
            report(issue)
            session.copy(state = CaptureState.ERROR, issue = issue)
        } finally {
            // The recording lease is released on every path, including the early returns above.
            lease.close()
        }
    }

    fun delete(id: String, owner: String, userConfirmed: Boolean) = exclusive {
        // Without confirmation, this throws IllegalArgumentException before anything is read.
        require(userConfirmed) { tr("Hace falta una decisión explícita para borrar el audio", "Deleting the audio needs an explicit decision") }
        val session = read(directory(id))
        require(session.owner == owner)
        check(
            session.state != CaptureState.RECORDING &&
                session.chunks.none { it.state == ChunkState.TRANSCRIBING },
        )
        // If deleteRecursively returns false, check throws and refresh is skipped for this call.
        check(directory(id).deleteRecursively()) { "No se pudo borrar la captura completa" }
        refresh()
    }

    // Un tramo se borra sin perder el resto. El directorio se elimina
    // solo cuando ese tramo era el último.
    fun deleteChunk(id: String, chunkId: String, owner: String, userConfirmed: Boolean) =
        exclusive {
            require(userConfirmed)
            val session = read(directory(id))
            require(session.owner == owner)
            check(
                session.state != CaptureState.RECORDING &&
                    session.chunks.none { it.state == ChunkState.TRANSCRIBING },
            )
            val chunk = session.chunks.single { it.id == chunkId }
            // Removing the last chunk removes the whole directory, session.properties included, so
            // the session disappears from the next refresh.
            if (session.chunks.size == 1) {
                check(directory(id).deleteRecursively()) { "No se pudo borrar la captura" }
            } else {
                // Los archivos del tramo empiezan con su id.
                val artifacts = directory(id).listFiles().orEmpty().filter { it.name.startsWith(chunk.id) }
                artifacts.forEach { file -> check(file.delete()) { "No se pudo borrar ${file.name}" } }
                // Remaining chunks keep their indexes, leaving a gap where this one was.
                save(session.copy(chunks = session.chunks.filterNot { it.id == chunkId }))
            }
            refresh()
        }

    // Un fallo al guardar se informa y se vuelve a lanzar.
    private fun save(session: CaptureSession) {
        try {
            // When this throws, the issue is reported and the exception propagates, so the calling
            // update aborts before refresh.
            DurableFiles.write(File(directory(session.id), "session.properties"), encode(session))
        } catch (failure: Exception) {
            report(CaptureIssue(
                "No se pudo guardar el estado de la captura. Revisa el espacio libre. ${failure.message}",
                CaptureAction.FREE_SPACE,
            ))
            throw failure
        }
    }

    private fun refresh() { mutableSessions.value = loadSessions() }

    /** The words a stored result carries, without the surrounding blanks. */
    private fun heard(text: String): String = text.trim()

    /**
     * Only subdirectories count, so store.lock in root is ignored. The result is sorted by
     * createdAt in ascending order.
     */
    private fun loadSessions(): List<CaptureSession> =
        (root.listFiles().orEmpty().filter(File::isDirectory).mapNotNull { directory ->
            try {
                read(directory)
            } catch (failure: Exception) {
                // Una captura ilegible se informa y no impide leer las demás.
                report(CaptureIssue(
                    "No se pudo leer la captura ${directory.name}. Sus archivos se conservan: ${failure.message}",
                    CaptureAction.KEEP,
                ))
                null
            }
        }).sortedBy(CaptureSession::createdAt)

    /**
     * Chunk keys are numbered by position in the list, not by chunk.index. Null values are
     * skipped. practice, a zero attempt and a false expired flag also become null and are omitted,
     * and read restores them from defaults.
     */
    private fun encode(session: CaptureSession): Properties = Properties().apply {
        putProperty(this, "version", 1)
        putProperty(this, "id", session.id)
        putProperty(this, "owner", session.owner)
        putProperty(this, "kind", session.kind)
        putProperty(this, "note", session.destination.noteId)
        putProperty(this, "anchor", session.destination.insertionAnchor)
        putProperty(this, "created", session.createdAt)
        putProperty(this, "state", session.state)
        putProperty(this, "pause", session.pauseReason)
        putProperty(this, "issue", session.issue?.message)
        putProperty(this, "action", session.issue?.action)
        putProperty(this, "source", session.source)
        putProperty(this, "kept", session.kept)
        putProperty(this, "language", session.options.language)
        putProperty(this, "diarization", session.options.diarization)
        putProperty(this, "expectedSpeakers", session.options.speakers)
        putProperty(this, "practice", session.options.practice.takeIf { it })
        putProperty(this, "notesSaved", session.notesSaved.takeIf { it })
        putProperty(this, "chunks", session.chunks.size)
        session.chunks.forEachIndexed { position, chunk ->
            val prefix = "chunk.$position."
            putProperty(this, "${prefix}id", chunk.id)
            putProperty(this, "${prefix}index", chunk.index)
            putProperty(this, "${prefix}original", chunk.originalName)
            putProperty(this, "${prefix}type", chunk.contentType)
            putProperty(this, "${prefix}state", chunk.state)
            putProperty(this, "${prefix}pcm", chunk.pcm)
            putProperty(this, "${prefix}final", chunk.isFinal)
            putProperty(this, "${prefix}job", chunk.jobId)
            putProperty(this, "${prefix}uploaded", chunk.uploaded)
            putProperty(this, "${prefix}attempt", chunk.attempt.takeIf { it > 0 })
            putProperty(this, "${prefix}issue", chunk.issue?.message)
            putProperty(this, "${prefix}action", chunk.issue?.action)
            putProperty(this, "${prefix}expired", chunk.expired.takeIf { it })
            putProperty(this, "${prefix}samples", chunk.level?.samples)
            putProperty(this, "${prefix}squares", chunk.level?.sumSquares)
            putProperty(this, "${prefix}peak", chunk.level?.peak)
        }
    }

    private fun putProperty(target: Properties, key: String, value: Any?) {
        // Enums are written with toString and read back with valueOf.
        value?.let { target.setProperty(key, it.toString()) }
    }

    private fun read(dir: File): CaptureSession {
        val p = DurableFiles.read(File(dir, "session.properties"))
        // Any version other than "1" is rejected, and loadSessions reports the directory as
        // unreadable.
        require(p.required("version") == "1")
        // The stored id must equal the directory name, so a renamed or copied directory fails to
        // load.
        require(p.required("id") == dir.name && p.required("owner").isNotBlank())
        val chunks = (0 until p.required("chunks").toInt()).map { index ->
            val prefix = "chunk.$index."
            val name = p.required("${prefix}original")
            // The name must be a bare file name. "a/b.wav" fails because File("a/b.wav").name is
            // "b.wav", and ".." fails outright.
            require(name.isNotBlank() && name != "." && name != ".." && File(name).name == name)
            require(p.required("${prefix}id").matches(Regex("[a-zA-Z0-9-]+")))
            CaptureChunk(
                id = p.required("${prefix}id"),
                index = p.required("${prefix}index").toInt(),
                originalName = name,
                contentType = p.required("${prefix}type"),
                state = ChunkState.valueOf(p.required("${prefix}state")),
                pcm = p.required("${prefix}pcm").toBoolean(),
                level = p.getProperty("${prefix}samples")?.let {
                    // A level exists only when the samples key is present. Once it is, squares and
                    // peak are required.
                    AudioLevel(
                        it.toLong(),
                        p.required("${prefix}squares").toDouble(),
                        p.required("${prefix}peak").toInt(),
                    )
                },
                isFinal = p.required("${prefix}final").toBoolean(),
                jobId = p.getProperty("${prefix}job"),
                uploaded = p.required("${prefix}uploaded").toBoolean(),
                issue = readIssue(p, prefix),
                expired = p.getProperty("${prefix}expired", "false").toBoolean(),
                attempt = p.getProperty("${prefix}attempt", "0").toInt(),
            )
        }
        // kept, diarization and practice default to false when absent. language, pause, note,
        // anchor and source may be null.
        return CaptureSession(
            id = p.required("id"), owner = p.required("owner"),
            kind = CaptureKind.valueOf(p.required("kind")),
            destination = CaptureDestination(p.getProperty("note"), p.getProperty("anchor")),
            createdAt = p.required("created").toLong(),
            state = CaptureState.valueOf(p.required("state")),
            pauseReason = p.getProperty("pause")?.let(PauseReason::valueOf),
            issue = readIssue(p), source = p.getProperty("source"), chunks = chunks,
            kept = p.getProperty("kept", "false").toBoolean(),
            notesSaved = p.getProperty("notesSaved", "false").toBoolean(),
            options = CaptureOptions(
                language = p.getProperty("language"),
                diarization = p.getProperty("diarization", "false").toBoolean(),
                speakers = SpeakerCount.read(p),
                practice = p.getProperty("practice", "false").toBoolean(),
            ),
        )
    }

    /**
     * A missing key throws IllegalArgumentException naming the key, which loadSessions turns into
     * a reported issue.
     */
    private fun Properties.required(key: String): String = getProperty(key)
        ?: throw IllegalArgumentException("Metadato ausente: $key")

    private fun readIssue(p: Properties, prefix: String = ""): CaptureIssue? =
        p.getProperty("${prefix}issue")?.let {
            // An issue is read only when its message key exists, and then its action is required.
            // The empty default prefix reads the session-level keys.
            CaptureIssue(it, CaptureAction.valueOf(p.required("${prefix}action")))
        }
}
