/*
 * Records 16 kHz 16-bit audio on a dedicated worker thread, either mono from the microphone or
 * interleaved two-channel from a page source, and writes every buffer to a CaptureEngine that
 * stores it as numbered chunks of a CaptureSession. start creates or resumes the session and
 * launches the worker. pause, cancel, cut and onServiceStopped only set atomic flags that the read
 * loop polls, and stop sets a volatile flag and waits for the worker. Each buffer passes through
 * keep, which feeds the engine, the shared meters, the microphone silence watch and the optional
 * live tap; rotateIfDue then closes a chunk by length, by cut request or by a pause in speech.
 * Closed chunks reach onSegment on a single-thread executor, and seal closes or pauses the last
 * chunk whenever the worker exits.
 */
package com.alrerix.android.audio

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import com.alrerix.android.capture.AudioLevel
import com.alrerix.android.capture.CallEnd
import com.alrerix.android.capture.CaptureAction
import com.alrerix.android.capture.CaptureChunk
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureEngine
import com.alrerix.android.capture.CaptureIssue
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.flows.tr
import com.alrerix.android.meeting.PageAudio
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map

/**
 * One instance runs one take at a time. segmentMillis bounds a chunk's length, and pauseCutMillis
 * is the length after which a 300 ms quiet run may end a chunk early. resumeSessionId continues an
 * existing session instead of creating a new one.
 */
class ChunkedDictationRecorder(
    private val context: Context,
    private val segmentMillis: Long = 5_000L,
    private val pauseCutMillis: Long = segmentMillis,
    private val kind: CaptureKind = CaptureKind.DICTATION,
    private val destination: CaptureDestination = CaptureDestination(),
    private val resumeSessionId: String? = null,
    private val deliverEmptySegments: Boolean = false,
    private val live: LiveTap? = null,
    private val onMicSilent: ((Boolean) -> Unit)? = null,
    private val onMicLongSilent: ((Long, Boolean) -> Unit)? = null,
    // When set, audio is read from this two-channel source instead of the microphone.
    private val page: PageAudio? = null,
    private val onSegment: (Segment) -> Unit
) {
    /**
     * A closed chunk as handed to onSegment: the file is the one the store holds for that chunk,
     * and isFinal is copied from the chunk.
     */
    data class Segment(val file: File, val index: Int, val isFinal: Boolean)

    // Receives the captured audio and chunk events for live transcription.
    interface LiveTap {
        /**
         * Gets each buffer on the recording thread, after it has been written to the engine. For
         * the two-channel source, count is the number of shorts, which is twice the frame count.
         */
        fun audio(samples: ShortArray, count: Int)
        /**
         * Called for the first chunk at start and for each new chunk after a rotation, always
         * after the engine has opened it.
         */
        fun chunkOpened(chunkId: String)

        /** The engine has closed this chunk. */
        fun chunkSealed(chunkId: String)

        /**
         * Called last in seal, once per take, after the final chunk has been reported as sealed.
         */
        fun ended()

        /**
         * Called after a take ends normally and its tail has been drained, before the
         * microphone is released, while [chunkId] is still the active chunk.
         */
        fun released(chunkId: String) {}
    }

    /**
     * The store is shared process-wide through CaptureRuntime, and the engine built on it tracks
     * the active chunk for this recorder.
     */
    private val store: CaptureStore = com.alrerix.android.capture.CaptureRuntime.get(context).store
    private val engine = CaptureEngine(store)
    /**
     * Set from any thread by pause, cancel, onServiceStopped and the recording callback. The read
     * loop stops once it is non-null, and its value becomes the reason passed to seal.
     */
    private val pauseRequest = AtomicReference<PauseReason?>(null)
    /**
     * Consumed with getAndSet in rotateIfDue, so one cut closes exactly one chunk.
     */
    private val cutRequest = AtomicBoolean(false)
    private val mutableLevel = MutableStateFlow<AudioLevel?>(null)
    val level: StateFlow<AudioLevel?> = mutableLevel.asStateFlow()
    /**
     * Replaced by the engine's session id in start. It is volatile because states and session read
     * it from threads other than the one that assigns it.
     */
    @Volatile private var sessionId: String = resumeSessionId.orEmpty()
    val session: String get() = sessionId
    /**
     * Reads sessionId at each emission rather than at construction, so the flow follows the
     * session that start creates.
     */
    val states: Flow<CaptureSession?> = store.sessions.map { sessions ->
        sessions.firstOrNull { it.id == sessionId }
    }
    /**
     * Alive only while a take is recording; both isRunning and the early return in start rely on
     * this.
     */
    @Volatile private var worker: Thread? = null
    /**
     * Set by stop and read by the worker loop, hence volatile; start clears it.
     */
    @Volatile private var stopping = false
    /**
     * Present only when onMicSilent is given. It is created in start and cleared in seal.
     */
    private var mic: MicSilenceWatch? = null
    // Stretches read from the log when this take started, and those of this take.
    // Kept apart so each write replaces this take's own part of the log.
    private var micPrior: List<MicSilenceWatch.Stretch> = emptyList()
    private var micKept: List<MicSilenceWatch.Stretch> = emptyList()
    // Times how long the microphone has stayed silent and when to remind of it.
    private var micReminder = MicSilenceReminder()
    // The minutes last reported to onMicLongSilent.
    private var micLongMinutes = 0L
    /**
     * Recreated for each take in start and shut down in seal.
     */
    private var notificationExecutor: java.util.concurrent.ExecutorService? = null
    private var startedMs = 0L
    /**
     * Frames captured in this take, counted per channel. nowMs turns this into milliseconds at 16
     * kHz.
     */
    private var recordedSamples = 0L

    /**
     * Milliseconds of [sessionId] already recorded when this take started, counted from
     * the sealed chunks on disk.
     */
    val recordingStartMs: Long get() = startedMs

    val isRunning: Boolean get() = worker?.isAlive == true

    /**
     * Synchronized so two callers cannot both pass the alive check and launch two workers. The
     * segment length must lie between 100 ms and 5 minutes.
     */
    @Synchronized
    fun start(options: CaptureOptions? = null) {
        if (worker?.isAlive == true) return
        require(segmentMillis in 100L..300_000L)
        val owner = com.alrerix.android.capture.CaptureRuntime.requireOwner(context)
        // A resumed session is recovered first.
        if (sessionId.isNotEmpty()) store.recover()
        mutableLevel.value = null
        // The last argument is the channel count: 1 for the microphone and 2 for the page source.
        // A null id lets the engine create a new session.
        val session = engine.start(
            owner,
            kind,
            destination,
            sessionId.ifEmpty { null },
            options,
            if (page == null) 1 else 2
        )
        sessionId = session.id
        // Only chunks no longer being written count toward the offset. For example, 48,000 sealed
        // samples give 48,000 × 1,000 / 16,000 = 3,000 ms, so this take's times continue after
        // them.
        val sealed = session.chunks.filter { it.state != ChunkState.WRITING }
        startedMs = sealed.sumOf { it.level?.samples ?: 0L } * 1_000 / 16_000
        recordedSamples = 0L
        if (onMicSilent != null) {
            // If the log cannot be read, the take starts with no earlier stretches instead of
            // failing.
            micPrior = try {
                MicSilenceLog.read(store, session.id)
            } catch (_: Exception) {
                emptyList()
            }
            micKept = emptyList()
            // The watch is given startedMs, so the times it records are session times, matching
            // nowMs.
            mic = MicSilenceWatch(
                kind == CaptureKind.MEETING,
                startedMs,
                kind == CaptureKind.MEETING && page == null
            )
            micReminder = MicSilenceReminder()
            micLongMinutes = 0L
        }
        // The engine must have opened a chunk by now; requireNotNull throws before any thread is
        // started if it has not.
        tap { it.chunkOpened(requireNotNull(engine.activeChunkId)) }
        // Flags left over from the previous take are cleared before the worker can read them.
        pauseRequest.set(null)
        cutRequest.set(false)
        stopping = false
        // Delivers segments in order, off the recording thread.
        notificationExecutor = java.util.concurrent.Executors.newSingleThreadExecutor()
        // worker is assigned only after the thread has started, so isRunning may briefly read
        // false.
        val thread = Thread(::record, "alrerix-capture")
        thread.start()
        worker = thread
    }

    /**
     * Resuming is another start on the same sessionId, which start recovers first.
     */
    fun resume() = start()

    /**
     * Only records the request. The loop notices it on its next pass, and seal then pauses the
     * chunk with this reason.
     */
    fun pause(reason: PauseReason = PauseReason.USER) = pauseRequest.set(reason)

    /**
     * Ends the take through the same path as pause, passing CANCELLED to the engine.
     */
    fun cancel() = pauseRequest.set(PauseReason.CANCELLED)

    /** Closes the current chunk at the next read. */
    fun cut() = cutRequest.set(true)

    fun onServiceStopped() = pauseRequest.set(PauseReason.SERVICE_STOPPED)

    /**
     * Waits up to 5 seconds while the worker drains the tail and finishes the chunk. It skips the
     * join when called on the worker itself, for instance from a live tap callback, because a
     * thread joining itself would only sit out the whole timeout.
     */
    fun stop() {
        stopping = true
        val thread = worker
        if (thread != Thread.currentThread()) thread?.join(5_000)
        // A worker still alive after the wait is still saving; tell the user.
        if (thread != Thread.currentThread() && thread?.isAlive == true) {
            store.report(
                com.alrerix.android.capture.CaptureIssue(
                    tr("La captura está terminando de guardar. No inicies otra todavía",
                        "The capture is still saving. Do not start another one yet"),
                    com.alrerix.android.capture.CaptureAction.KEEP
                )
            )
        }
    }

    @SuppressLint("MissingPermission")
    private fun record() {
        val pageSection = page
        if (pageSection != null) {
            recordPage(pageSection)
            return
        }

        var recording: AudioRecord? = null
        var activeCallback: AudioManager.AudioRecordingCallback? = null
        var reason: PauseReason? = null
        try {
            requirePermission()
            val android = context.getSystemService(AudioManager::class.java)!!
            // A call already in progress ends the take before the microphone is opened, and the
            // finally block still seals with CALL.
            if (phoneCall(android)) {
                reason = PauseReason.CALL
                return
            }
            // A non-positive size means the device rejects 16 kHz mono 16-bit input.
            val min = AudioRecord.getMinBufferSize(
                16_000,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            )
            check(min > 0) {
                tr("El dispositivo no admite este formato de micrófono", "This device does not support this microphone format")
            }
            val format = AudioFormat.Builder()
                .setSampleRate(16_000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build()
            val record = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(format)
                .setBufferSizeInBytes(maxOf(min, 6_400))
                .build()
            recording = record
            check(record.state == AudioRecord.STATE_INITIALIZED) {
                tr("No se pudo abrir el micrófono", "Could not open the microphone")
            }
            // Follow the user's microphone choice for as long as this take runs.
            MicChoice.init(context)
            // choice and routedTo remember the route last applied, so the loop can tell when it
            // must reroute.
            var choice = MicChoice.key.value
            var routedTo = route(context, record)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android reports when another client silences this recording. Matching the audio
                // session id limits the check to this AudioRecord, and pause only sets the flag
                // that the loop reads.
                val callback = object : AudioManager.AudioRecordingCallback() {
                    override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
                        val silenced = configs.any {
                            it.clientAudioSessionId == record.audioSessionId && it.isClientSilenced
                        }
                        if (silenced) pause(if (isCall(android)) PauseReason.CALL else PauseReason.MICROPHONE_SILENCED)
                    }
                }
                activeCallback = callback
                // The executor runs the callback directly on whatever thread delivers it.
                record.registerAudioRecordingCallback({ it.run() }, callback)
            }
            record.startRecording()
            check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                tr("Android no permitió iniciar el micrófono", "Android did not allow the microphone to start")
            }

            // 320 shorts hold 20 ms of mono audio at 16 kHz.
            val buffer = ShortArray(320)
            var chunkSamples = 0L
            var quietRunSamples = 0L
            // Time of the last non-empty read, used to detect a microphone that has stopped
            // delivering. It is reset after a reroute so the switch itself does not count as a
            // stall.
            var lastAudioAt = System.nanoTime()
            var reads = 0
            while (!stopping && pauseRequest.get() == null) {
                requirePermission()
                // Every DEVICE_CHECK_READS reads, check the microphone route and for a phone call.
                reads++
                val moved = reads % DEVICE_CHECK_READS == 0
                // A changed choice reroutes at once, while a route changed elsewhere is only
                // looked for on check passes.
                if (MicChoice.key.value != choice || moved && MicChoice.changed(context, routedTo)) {
                    choice = MicChoice.key.value
                    routedTo = route(context, record)
                    lastAudioAt = System.nanoTime()
                } else if (moved) MicChoice.noteInUse(context, MicChoice.micOf(record.routedDevice))
                if (moved && phoneCall(android)) {
                    reason = PauseReason.CALL
                    break
                }
                // Non-blocking reads keep the loop responsive to stop and pause requests; an empty
                // read sleeps 5 ms instead of waiting.
                val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                when {
                    // A negative value is an AudioRecord error code. error throws, and the catch
                    // below maps it to a device or storage failure.
                    read < 0 -> error(
                        tr("El micrófono dejó de entregar audio ({0})", "The microphone stopped delivering audio ({0})", read)
                    )
                    read == 0 -> {
                        // Three seconds without samples means the microphone is gone.
                        if (System.nanoTime() - lastAudioAt >= 3_000_000_000L) {
                            error(tr("El micrófono no entrega muestras", "The microphone is not delivering audio"))
                        }
                        Thread.sleep(5L)
                    }
                    // If a pause arrives after the loop check, this buffer is dropped rather than
                    // appended after the request.
                    pauseRequest.get() == null -> {
                        val level = keep(buffer, read, channels = 1)
                        chunkSamples += read
                        // Quiet buffers extend the run, and any louder buffer resets it. SILENCE
                        // of 0.15 on the meter scale is 0.15 × 60 − 60 = −51 dBFS.
                        if (level < SILENCE) quietRunSamples += read else quietRunSamples = 0
                        lastAudioAt = System.nanoTime()
                        // After a rotation both counters restart, because they describe the newly
                        // opened chunk.
                        if (rotateIfDue(chunkSamples, quietRunSamples)) {
                            chunkSamples = 0L
                            quietRunSamples = 0L
                        }
                    }
                }
            }

            // A call detected inside the loop takes precedence over a pause request. If there is
            // neither, the stop was normal.
            if (reason == null) reason = pauseRequest.get()
            if (reason == null) {
                // On a normal stop, the next 120 ms of buffered audio is still read, so words
                // spoken just before stop are kept. A pause request ends the drain early, and
                // drained audio never triggers a rotation.
                val drainBefore = System.nanoTime() + TAIL_DRAIN_MILLIS * 1_000_000
                while (System.nanoTime() < drainBefore && pauseRequest.get() == null) {
                    val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
                    if (read < 0) break
                    if (read == 0) {
                        Thread.sleep(5L)
                        continue
                    }
                    keep(buffer, read, channels = 1)
                }
                // Lets the live tap finish the open chunk before the microphone is released.
                engine.activeChunkId?.let { chunkId -> tap { it.released(chunkId) } }
            }
        } catch (_: SecurityException) {
            // Thrown by requirePermission, or by AudioRecord, when RECORD_AUDIO is missing or has
            // been revoked during the take.
            reason = PauseReason.PERMISSION_REVOKED
        } catch (error: Exception) {
            // If the store's root has less than 2 MiB (2,097,152 bytes) of usable space, full
            // storage is taken as the cause; otherwise the audio device is blamed.
            val failure = if (store.root.usableSpace < 2L * 1024 * 1024) PauseReason.STORAGE_FULL else PauseReason.AUDIO_DEVICE
            reason = failure
            store.report(CaptureIssue("${failure.message}. ${error.message.orEmpty()}", failure.action))
        } finally {
            // The callback is unregistered before release, and a failure here is reported without
            // skipping seal.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    activeCallback?.let { recording?.unregisterAudioRecordingCallback(it) }
                }
                recording?.release()
            } catch (error: Exception) {
                store.report(CaptureIssue(
                    tr("No se pudo cerrar el micrófono: {0}", "Could not close the microphone: {0}", error.message),
                    CaptureAction.RETRY
                ))
            }
            MicChoice.ended()
            seal(reason)
        }
    }

    /** Records the two-channel [page] source instead of the microphone. */
    private fun recordPage(page: PageAudio) {
        var stopped: PauseReason? = null
        // Runs the same loop as the microphone path, but with no permission, route or call checks,
        // no stall timeout and no tail drain.
        try {
            page.start()
            // 640 shorts hold 320 interleaved two-channel frames, which is 20 ms at 16 kHz.
            val buffer = ShortArray(640)
            var chunkSamples = 0L
            var quietRunSamples = 0L
            while (!stopping && pauseRequest.get() == null) {
                val read = page.read(buffer)
                if (read == 0) {
                    // Wait until the source has more audio.
                    Thread.sleep(page.dueIn())
                    continue
                }
                val level = keep(buffer, read, channels = 2)
                // Chunk length and quiet runs are counted in frames, hence read / 2; a full buffer
                // of 640 shorts adds 320 frames.
                chunkSamples += read / 2
                if (level < SILENCE) quietRunSamples += read / 2 else quietRunSamples = 0
                if (rotateIfDue(chunkSamples, quietRunSamples)) {
                    chunkSamples = 0
                    quietRunSamples = 0
                }
            }
            // A null value here means a normal stop, which seal turns into engine.finish.
            stopped = pauseRequest.get()
        } catch (error: Exception) {
            val reason = if (store.root.usableSpace < 2L * 1024 * 1024) PauseReason.STORAGE_FULL else PauseReason.AUDIO_DEVICE
            store.report(com.alrerix.android.capture.CaptureIssue("${reason.message}. ${error.message.orEmpty()}", reason.action))
            stopped = reason
        } finally {
            // The source is stopped before seal even if start or read threw.
            page.stop()
            seal(stopped)
        }
    }

    /**
     * Converts frame counts to milliseconds at 16 kHz. With the dictation constants (15,000 and
     * 10,000 ms), a chunk at 176,000 frames (11,000 ms) with a 4,800-frame quiet run (300 ms) is
     * cut. The cut flag is tested first, so every call consumes it.
     */
    private fun rotateIfDue(chunkSamples: Long, quietRunSamples: Long): Boolean {
        val elapsed = chunkSamples * 1_000 / 16_000
        val due = cutRequest.getAndSet(false)
            || elapsed >= segmentMillis
            || elapsed >= pauseCutMillis && quietRunSamples * 1_000 / 16_000 >= PAUSE_MILLIS
        if (!due) return false
        // The sealed chunk is reported to the tap before the new one is announced, and is then
        // queued for delivery.
        val sealed = engine.rotate()
        tap { it.chunkSealed(sealed.id) }
        tap { it.chunkOpened(requireNotNull(engine.activeChunkId)) }
        emit(sealed)
        return true
    }

    /**
     * Runs once at the end of every take, on the worker thread, from the finally blocks.
     */
    private fun seal(reason: PauseReason?) {
        // A failure to close the chunk is reported; the audio written stays.
        try {
            val current = if (reason == null) engine.finish() else engine.pause(reason)
            // If the engine returns no chunk, nothing is reported or delivered.
            if (current != null) {
                tap { it.chunkSealed(current.id) }
                emit(current)
            }
        } catch (error: Exception) {
            store.report(
                com.alrerix.android.capture.CaptureIssue(
                    tr("El audio escrito se conserva. Revisa el almacenamiento para recuperar el último tramo: {0}",
                        "The audio written is kept. Check the storage to recover the last part: {0}", error.message),
                    com.alrerix.android.capture.CaptureAction.FREE_SPACE
                )
            )
        }
        // Queued segments are still delivered; no new ones are accepted.
        notificationExecutor?.shutdown()
        // The meter is shared by all recorders, so it returns to zero whenever any take ends.
        mutableMeter.value = 0f
        // The watch is closed at the session time of the last sample, and its stretches are saved.
        // A raised alert is withdrawn with onMicSilent(false).
        mic?.let {
            it.finish(nowMs())
            keepMicStretches(it)
            if (it.alert) onMicSilent?.invoke(false)
        }
        mutableMicQuiet.value = false
        mic = null
        tap { it.ended() }
    }

    /**
     * Writes the samples to the engine first, then updates the meters, the microphone
     * watch and the live tap. Returns the loudness of the samples.
     */
    private fun keep(samples: ShortArray, count: Int, channels: Int): Float {
        engine.append(samples, count)
        val level = loudness(samples, count)
        mutableMeter.value = level
        // Counts frames, so nowMs advances at the same rate for one or two channels.
        recordedSamples += count / channels
        // Anything above -75 dBFS counts as heard.
        val speechDbfs = SpeechDetector.dbfs(samples, count)
        if (speechDbfs > -75.0) {
            mutableHeardAt.value = System.currentTimeMillis()
        }
        mic?.let { watch ->
            val open = (0 until count).any { samples[it].toInt() != 0 }
            // sample returns true only when the alert state changes, so onMicSilent fires on
            // transitions, not on every buffer.
            val changedAlert = watch.sample(nowMs(), speechDbfs, open)
            if (changedAlert) {
                mutableMicQuiet.value = watch.quiet
                // A failing notice must not stop the recording.
                try {
                    onMicSilent?.invoke(watch.alert)
                } catch (error: Exception) {
                    Log.e("Capture", "Microphone notice skipped", error)
                }
            }
            // Fires when the reported minute count changes or the reminder says to remind, rather
            // than on every buffer.
            val keep = onMicLongSilent
            if (keep != null) {
                val openSince = watch.openSince()
                val minutes = micReminder.minutes(nowMs(), openSince)
                val remind = micReminder.remind(nowMs(), openSince)
                if (minutes != micLongMinutes || remind) {
                    micLongMinutes = minutes
                    try {
                        keep(minutes, remind)
                    } catch (error: Exception) {
                        Log.e("Capture", "Long silence notice skipped", error)
                    }
                }
            }
            // Save the stretches whenever they change.
            if (watch.stretches() != micKept) keepMicStretches(watch)
        }
        // The tap receives samples only after the engine has stored them.
        tap { it.audio(samples, count) }
        // Published after the append, so it includes this buffer.
        mutableLevel.value = engine.level()
        return level
    }

    /** Milliseconds into the whole session that the next captured sample belongs to. */
    private fun nowMs(): Long = startedMs + recordedSamples * 1_000 / 16_000

    /**
     * Writes the earlier takes' stretches followed by this take's, so each write replaces only
     * this take's part. Nothing is written while both lists are empty, and a failed write is only
     * logged.
     */
    private fun keepMicStretches(watch: MicSilenceWatch) {
        micKept = watch.stretches()
        if (micPrior.isEmpty() && micKept.isEmpty()) return
        try {
            MicSilenceLog.write(store, sessionId, micPrior + micKept)
        } catch (error: Exception) {
            Log.e("Capture", "Microphone stretches not saved", error)
        }
    }

    /**
     * Every tap call goes through here, so an exception in live transcription is logged and never
     * ends the take.
     */
    private fun tap(call: (LiveTap) -> Unit) {
        val tap = live ?: return
        // The audio file stays the authority; the live text is a convenience.
        try {
            call(tap)
        } catch (error: Exception) {
            Log.e("Capture", "Live transcription skipped. The audio is saved", error)
        }
    }

    private fun emit(chunk: CaptureChunk) {
        // A chunk with zero recorded samples is dropped unless deliverEmptySegments is set. A
        // chunk whose level is null still compares unequal to 0 and is delivered.
        val discardEmpty = !deliverEmptySegments && chunk.level?.samples == 0L
        if (discardEmpty) return
        // The session is read on the recording thread, before posting.
        val session = store.get(sessionId)
        // Delivered in order, off the recording thread.
        notificationExecutor?.execute {
            try {
                // If onSegment fails, the chunk stays on disk and is reported with a transcribe
                // action, and later deliveries still run.
                onSegment(
                    Segment(store.original(session, chunk), chunk.index, chunk.isFinal)
                )
            } catch (error: Exception) {
                store.report(
                    com.alrerix.android.capture.CaptureIssue(
                        tr("El tramo está guardado, pero no se pudo entregar: {0}", "The part is saved, but it could not be delivered: {0}", error.message),
                        com.alrerix.android.capture.CaptureAction.TRANSCRIBE
                    )
                )
            }
        }
    }

    /**
     * Checked before opening and on every read pass; record maps the SecurityException to
     * PERMISSION_REVOKED.
     */
    private fun requirePermission() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            throw SecurityException()
        }
    }

    /**
     * isCall only chooses the reason for a silenced recording, while phoneCall decides whether
     * recording must stop.
     */
    private fun isCall(manager: AudioManager): Boolean = CallEnd.inCall(manager)

    private fun phoneCall(manager: AudioManager): Boolean = CallEnd.blocksRecording(manager.mode)

    companion object {
        /** Points [recording] at the chosen microphone and returns the chosen device id, if any. */
        internal fun route(context: Context, recording: AudioRecord): Int? {
            val want = MicChoice.resolve(context, MicChoice.micOf(recording.routedDevice))
            // A null want clears the preferred device, and a refusal is reported only when a real
            // device was requested.
            val target = want?.let {
                context.getSystemService(AudioManager::class.java)!!
                    .getDevices(AudioManager.GET_DEVICES_INPUTS)
                    .firstOrNull { device -> device.id == it }
            }
            // Tell MicChoice when Android refuses the chosen device.
            if (!recording.setPreferredDevice(target) && target != null) MicChoice.refused(context)
            return want
        }
        // Suggested values for segmentMillis and pauseCutMillis when dictating; the constructor
        // defaults both to 5,000 ms.
        const val DICTATION_SEGMENT_MILLIS = 15_000L
        const val DICTATION_PAUSE_CUT_MILLIS = 10_000L
        // Length of the quiet run, in milliseconds, that lets a chunk longer than pauseCutMillis
        // close.
        const val PAUSE_MILLIS = 300L
        // Compared with the result of loudness, so it is on the 0 to 1 meter scale.
        const val SILENCE = 0.15f
        // Length of the tail read after a normal stop.
        const val TAIL_DRAIN_MILLIS = 120L
        // Reads between checks of the microphone route and of phone calls.
        private const val DEVICE_CHECK_READS = 50
        // These flows live in the companion, so every recorder writes the same meter, heard time
        // and quiet flag, and each new take overwrites the last one's values.
        private val mutableMeter = MutableStateFlow(0f)
        // When the microphone last delivered sound.
        private val mutableHeardAt = MutableStateFlow(0L)
        // Whether the microphone watch reports the microphone as quiet.
        private val mutableMicQuiet = MutableStateFlow(false)
        val micQuiet: StateFlow<Boolean> = mutableMicQuiet.asStateFlow()
        val heardAt: StateFlow<Long> = mutableHeardAt.asStateFlow()
        val meter: StateFlow<Float> = mutableMeter.asStateFlow()

        // Maps the RMS of the first count samples onto 0 to 1, where full scale is 1 and −60 dBFS
        // or lower is 0. For example, an RMS of 0.1 gives 20 × log10(0.1) = −20 dBFS, and (−20 +
        // 60) / 60 ≈ 0.67.
        fun loudness(samples: ShortArray, count: Int): Float {
            if (count <= 0) return 0f
            var sum = 0.0
            for (index in 0 until count) {
                val sample = samples[index].toDouble()
                sum += sample * sample
            }
            // RMS in dBFS against full scale, mapped so that 60 dB of dynamic range covers
            // the meter.
            val rms = sqrt(sum / count) / 32_768.0
            // All-zero input has no logarithm, so it reads as 0.
            if (rms <= 0.0) return 0f
            val dbfs = 20 * log10(rms)
            return ((dbfs + 60) / 60).toFloat().coerceIn(0f, 1f)
        }
    }
}
