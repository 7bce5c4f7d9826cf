/*
 * Records audio into a session as a series of WAV chunks kept in a CaptureStore, and imports
 * external recordings as one-chunk sessions. start marks the session RECORDING, takes a
 * per-session lock file and opens a chunk writer. append feeds samples to that writer, and rotate
 * seals one chunk and opens the next. pause or finish seal the last chunk, set the session state
 * and release the lock. The synchronized methods share the active session, chunk, writer and lease
 * fields, so an engine runs only one capture at a time.
 */
package com.alrerix.android.capture

import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import java.io.IOException
import java.io.InputStream

/** Durable audio-only capture engine. */
class CaptureEngine(val store: CaptureStore, private val minimumFreeBytes: Long = 2L shl 20) {
    private var activeId: String? = null
    private var chunkId: String? = null
    private var writer: WavAudio.Writer? = null
    /**
     * Held from start until end closes it, as the per-session lock on the session directory.
     */
    private var lease: CaptureLease? = null
    private var channels = 1
    /**
     * Counts samples since the last free-space check; starting at Int.MAX_VALUE makes the first
     * append on a new engine check at once.
     */
    private var sinceSpaceCheck = Int.MAX_VALUE
    val activeSessionId get() = activeId
    val activeChunkId get() = chunkId

    @Synchronized fun start(
        owner: String,
        kind: CaptureKind,
        destination: CaptureDestination = CaptureDestination(),
        resumeId: String? = null,
        options: CaptureOptions? = null,
        channels: Int = 1
    ): CaptureSession {
        // One active capture per engine: a second start fails until pause or finish clears writer
        // and activeId.
        check(writer == null && activeId == null) { "Ya hay una captura activa" }
        require(channels in 1..2)
        this.channels = channels
        // Resuming reuses a stored session only if it has the same owner and kind, isn't RECORDING
        // and has no chunk still WRITING; otherwise a new session is created.
        val session = resumeId?.let { id ->
            val existing = store.get(id)
            require(existing.owner == owner && existing.kind == kind)
            check(existing.state != CaptureState.RECORDING && existing.chunks.none { it.state == ChunkState.WRITING })
            existing
        } ?: store.create(owner, kind, destination)
        // A resumed session keeps its stored options, and passing different ones is rejected.
        require(resumeId == null || options == null || options == session.options)
        // Another process may already be recording this session.
        lease = requireNotNull(CaptureLease.acquire(java.io.File(store.directory(session.id), "recording.lock"))) {
            tr("Esta sesión ya está grabando en otro proceso", "This session is already recording in another process")
        }
        // Set before the try so that pause in the catch block can find the session and release the
        // lease.
        activeId = session.id
        try {
            checkSpace()
            store.update(session.id) {
                it.copy(
                    state = CaptureState.RECORDING,
                    pauseReason = null,
                    issue = null,
                    options = options ?: it.options
                )
            }
            openChunk(session.id)
        } catch (e: Exception) {
            // A failure after the lease is taken leaves the session PAUSED with a cause:
            // STORAGE_FULL if free space is still below the minimum, otherwise AUDIO_DEVICE.
            pause(
                if (store.root.usableSpace < minimumFreeBytes) {
                    PauseReason.STORAGE_FULL
                } else {
                    PauseReason.AUDIO_DEVICE
                }
            )
            throw e
        }
        return store.get(session.id)
    }

    private fun checkSpace() {
        if (store.root.usableSpace < minimumFreeBytes) {
            throw IOException("No queda espacio suficiente para conservar el audio")
        }
    }

    private fun openChunk(id: String) {
        // The chunk record is reserved first; if the WAV writer can't open, that chunk is marked
        // ERROR and ended while earlier chunks stay intact.
        val chunk = store.reserve(id, "wav", "audio/wav", true)
        writer = try {
            WavAudio.Writer(store.original(store.get(id), chunk), channels = channels)
        } catch (e: Exception) {
            store.updateChunk(id, chunk.id) {
                it.copy(
                    state = ChunkState.ERROR,
                    issue = CaptureIssue("No se pudo abrir el tramo de audio. Los anteriores se conservan", CaptureAction.KEEP),
                    isFinal = true
                )
            }
            throw e
        }
        // Set only once the writer exists, so chunkId never names an unopened chunk.
        chunkId = chunk.id
    }

    @Synchronized fun append(samples: ShortArray, count: Int = samples.size) {
        // Free space is checked only periodically, not on every buffer.
        if (sinceSpaceCheck >= channels * 16_000) {
            // With the threshold channels * 16,000, a stereo stream is checked about every 32,000
            // samples and a mono one every 16,000. A failed check throws before the samples are
            // written.
            checkSpace()
            sinceSpaceCheck = 0
        }
        sinceSpaceCheck += count
        // Fails when no chunk is open, for example after pause or finish.
        requireNotNull(writer) { tr("La captura no está grabando", "The capture is not recording") }
            .append(samples, count = count)
    }

    @Synchronized fun level(): AudioLevel? = writer?.level()

    @Synchronized fun rotate(): CaptureChunk {
        // Needs an active session. The sealed chunk is SAVED but not ended, and the next chunk is
        // reserved in the same session.
        val id = requireNotNull(activeId)
        val old = seal(false)
        openChunk(id)
        return requireNotNull(old)
    }

    /**
     * Returns null when nothing is open. The level is read before close, and writer is cleared in
     * finally, so a close that fails still leaves no writer behind.
     */
    private fun seal(ended: Boolean): CaptureChunk? {
        val id = activeId ?: return null
        val activeChunk = chunkId ?: return null
        val active = writer ?: return null
        val level = active.level()
        try {
            active.close()
        } finally {
            writer = null
        }
        // Marks the chunk SAVED with its level and ended flag, and returns that chunk as read back
        // from the updated session.
        return store.updateChunk(id, activeChunk) {
            it.copy(state = ChunkState.SAVED, level = level, isFinal = ended)
        }.chunks.single { it.id == activeChunk }
    }

    @Synchronized fun pause(reason: PauseReason) = end(reason)

    @Synchronized fun finish() = end(null)

    private fun end(reason: PauseReason?): CaptureChunk? {
        // Returns null with no state change when no session is active.
        val id = activeId ?: return null
        try {
            return seal(true)
        } finally {
            // Cleared even if sealing throws, so the engine can be started again.
            activeId = null
            chunkId = null
            try {
                // A null reason means finish and gives SAVED; any reason gives PAUSED with an
                // issue built from the reason's message and action.
                store.update(id) {
                    it.copy(
                        state = if (reason == null) {
                            CaptureState.SAVED
                        } else {
                            CaptureState.PAUSED
                        },
                        pauseReason = reason,
                        issue = reason?.let { stop -> CaptureIssue(stop.message, stop.action) }
                    )
                }
            } finally {
                // Sits in the inner finally, so the lock file is released even when the session
                // update fails.
                lease?.close()
                lease = null
            }
        }
    }

    /** Imports an external recording without mixing it into another session. */
    fun import(
        owner: String,
        kind: CaptureKind,
        name: String,
        contentType: String,
        input: () -> InputStream,
        destination: CaptureDestination = CaptureDestination(),
        source: String? = null
    ): Pair<CaptureSession, CaptureChunk> = importWritten(
        owner,
        kind,
        name,
        contentType,
        destination,
        source
    ) { session, chunk ->
        input().use { DurableFiles.copy(it, store.original(session, chunk)) }
        // Returns the reserved chunk unchanged, so importWritten's id check passes once the stream
        // is copied into its original file.
        chunk
    }

    fun importWritten(
        owner: String,
        kind: CaptureKind,
        name: String,
        contentType: String,
        destination: CaptureDestination = CaptureDestination(),
        source: String? = null,
        write: (CaptureSession, CaptureChunk) -> CaptureChunk
    ): Pair<CaptureSession, CaptureChunk> {
        // Each import gets a fresh session, so imported audio never joins an existing one.
        val created = store.create(owner, kind, destination, source)
        // The lock is optional here: a null lease doesn't stop the import, and the finally block
        // closes it only if it was taken.
        val importLease = CaptureLease.acquire(java.io.File(store.directory(created.id), "recording.lock"))
        // The chunk's extension comes from the name, so "talk.m4a" gives "m4a".
        val pending = store.reserve(created.id, java.io.File(name).extension, contentType, false)
        try {
            checkSpace()
            val produced = write(created, pending)
            // The writer must return the reserved chunk and leave a non-empty original file, or
            // the import fails.
            check(produced.id == pending.id && store.original(created, produced).length() > 0) {
                "El archivo no contiene audio"
            }
            val saved = store.updateChunk(created.id, pending.id) {
                it.copy(
                    originalName = produced.originalName,
                    contentType = produced.contentType,
                    state = ChunkState.SAVED,
                    isFinal = true
                )
            }
            // The new session holds exactly this one chunk, so single() returns it.
            return saved to saved.chunks.single()
        } catch (e: Exception) {
            // Any failure deletes the whole new session. A failed delete is only logged, so the
            // original error is still rethrown.
            try {
                store.delete(created.id, owner, true)
            } catch (cleanup: Exception) {
                TechLog.w("capture", "Half copy not removed", cleanup)
            }
            throw e
        } finally {
            importLease?.close()
        }
    }
}
