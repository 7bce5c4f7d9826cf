/*
 * Streams one recording session's audio over a WebSocket for live transcription. Samples are
 * packed into 16-bit little-endian frames, queued until the server reports ready, and the current
 * chunk's audio is resent when a connection opens partway through it. The caller drives
 * chunkOpened, audio and chunkSealed, then finish. Holds, releases and a level detector stop and
 * restart transmission. Server events arrive on the socket thread and change state under the
 * instance monitor, while ledger decisions and other callbacks run in order on one writer thread.
 * The companion keeps process-wide state: shown turns, per-session translation targets, running
 * streams, settle latches and connection counts.
 */
package com.alrerix.android.capture

import android.content.Context
import android.util.Log
import com.alrerix.android.audio.SpeechDetector
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.SessionManager
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams one meeting session's audio to the live transcription service while
 * it is being recorded. The caller reports chunks and raw samples; the results
 * for each chunk are decided through [LiveMeetingLedger], and the live text is
 * published through [display].
 */
class LiveMeetingStream(
    private val sessionId: String,
    private val connect: (WebSocketListener) -> WebSocket?,
    private val complete: (LiveMeetingLedger.Decision.Complete) -> Unit,
    private val fallback: (LiveMeetingLedger.Decision.Fallback) -> Unit,
    private val refresh: () -> Boolean = { false },
    private val cut: () -> Unit = {},
    private val held: (TransmissionHold?) -> Unit = {},
    private val silent: (startMs: Long, endMs: Long) -> Unit = { _, _ -> },
    startHeld: TransmissionHold? = null,
    private val paused: (chunkId: String) -> Unit = {},
    private val channels: Int = 1,
    private val lost: (LiveTextLoss?) -> Unit = {},
    private val translateTo: () -> String? = { null },
    private val translated: (LiveTurn) -> Unit = {},
) {
    // Decides, per chunk, whether server text completes it or falls back. Every list it returns
    // goes through apply, so the callbacks run on the writer thread and in order.
    private val ledger = LiveMeetingLedger()
    // Counted down by finish only after the writer has drained. It is also registered in settling
    // so that awaitSettled can wait on it from elsewhere.
    private val settled = CountDownLatch(1)
    // Runs the callbacks off the socket's reader thread.
    private val writer =
        Executors.newSingleThreadExecutor(BackgroundWork.factory(null, TAG, "examplecorp-live-writer") { "" })
    // Released by a "paused" or "stopped" event, or by the socket ending while finishing. finish
    // waits on it after sending stop.
    private val closed = CountDownLatch(1)
    // The current connection. Listener drops every event whose socket is not this one by identity,
    // so nulling or replacing it detaches the old connection.
    private var socket: WebSocket? = null
    // Guarded by the socket monitor. Set when the current connection reports
    // ready; audio encoded before that waits in [waiting].
    private var ready = false
    // Makes finish run once. A second call returns at once.
    private var finished = false
    // Once set, blocks new connections, hold changes and loss reports.
    private var finishing = false
    // Set by a non-retryable error. connectAt returns early from then on, so this stream never
    // connects again.
    private var disabled = false
    // Guarded by the socket monitor. Encoded frames held until the connection is ready.
    private val waiting = ArrayList<ByteArray>()
    // Counted in frames per channel, not shorts. For example, a queued stereo frame of 3,200
    // shorts adds 1,600.
    private var waitingSamples = 0
    // Guarded by the socket monitor. Interleaved samples gathered into fixed-size
    // frames; survives chunk rolls.
    private val frame = ShortArray(channels * FRAME_SAMPLES)
    // Counts interleaved shorts in frame, so a full stereo frame is 3,200.
    private var filled = 0
    // Id of the chunk the incoming audio belongs to.
    private var current: String? = null
    // The audio since the chunk opened, resent when a connection resumes mid-chunk.
    private val replay = ArrayList<ShortArray>()
    // Frames per channel held in replay. This also serves as the current position within the
    // chunk.
    private var replayFrames = 0
    // Chunks opened during a silence hold.
    private val quiet = HashSet<String>()
    // Chunks opened during any other hold; the caller is told they were not heard.
    private val unheard = HashSet<String>()
    // The active hold, or null while the stream may transmit. Starting held means the first
    // chunkOpened only records the chunk.
    private var hold: TransmissionHold? = startHeld

    // Connections of this session that became ready so far.
    private var connections = 0
    // Set in connectAt to the position, in lastSeen frames, of the first audio the connection
    // carries. heardNothing turns it into milliseconds.
    private var connectedAt = 0L
    // Total frames per channel fed to audio since creation. It is never reset at chunk rolls.
    private var lastSeen = 0L
    // Allows one token refresh per ready connection. A "ready" event resets it.
    private var refreshed = false
    // Mono buffer for one 100 ms level frame (1,600 samples at 16 kHz). It fills across audio
    // calls and across chunk rolls.
    private val probe = ShortArray(FRAME_SAMPLES)
    private var probed = 0
    // Accumulated unvoiced time. It is reset by voice and by resume.
    private var quietMs = 0L
    private val detector = SpeechDetector(FRAME_MS)
    // The last loss reported, so the lost callback fires only when the state changes.
    private var loss: LiveTextLoss? = null
    // The translation target this connection asked for, and the one the service
    // agreed to serve.
    private var asked: String? = null
    private var serving: String? = null
    // Time of the connect attempt, in nanoTime. Used only in log notes.
    private var askedAt = 0L

    // A later stream for the same session id replaces both registrations. finish removes each one
    // only if it still maps to this instance.
    init {
        settling[sessionId] = settled
        streams[sessionId] = this
    }

    // Logging exceptions never reach the audio or socket paths.
    private fun note(message: String, issue: Boolean = false) {
        try {
            if (issue) TechLog.w("live", message) else TechLog.i("live", message)
        } catch (_: RuntimeException) {
            // Logging failures are ignored.
        }
    }

    // Assumes 16 kHz, so 1,600 frames give 100 ms and 720,000 give 45,000 ms.
    private fun millis(frames: Int) = frames * 1000L / 16_000L

    // Does nothing when the state is unchanged. An exception from the callback is logged and
    // swallowed.
    private fun connectionLoss(lost: LiveTextLoss?) {
        if (loss == lost) return
        loss = lost
        try {
            this.lost(lost)
        } catch (e: Exception) {
            Log.e(TAG, "Live text state not told", e)
        }
    }

    /**
     * Reconnects when an open connection asked for a different translation
     * target than the current one. A stream that is not connected picks the
     * target up the next time it connects.
     */
    @Synchronized
    fun retarget() {
        // Acts only on an open connection. A stream that is finishing or disabled is left alone.
        if (finishing || disabled || !ledger.open) return
        if (translateTo() == asked) return
        // [reconnecting] keeps this close from being reported as a lost connection.
        reconnecting = true
        try {
            // Recording the current chunk as left means that a later resume inside this chunk
            // waits for the next one.
            left = current
            abandon()
        } finally {
            reconnecting = false
        }
        // cut runs after the old connection is closed. connectAt reads translateTo again, so the
        // next connection asks for the new target.
        cut()
    }

    /**
     * A chunk has opened: connect for it unless transmission is held, in which
     * case the chunk is remembered as quiet or unheard.
     */
    fun chunkOpened(chunkId: String) {
        // Runs under the monitor because the socket thread and audio calls read current and
        // replay.
        synchronized(this) {
            current = chunkId
            replay.clear()
            replayFrames = 0
            // Voice and sound marks are positions within the chunk. They restart with the cleared
            // replay.
            voiceFrom = -1
            soundFrom = -1
            if (ledger.open) {
                // With a connection already open, the ledger only learns about the seam, and the
                // same connection carries on.
                ledger.opened(chunkId)
            } else if (hold == null || resumeAtNextChunk) {
                // The label only tags the log note. "next" marks a resume that was deferred from
                // the previous chunk.
                val why = if (resumeAtNextChunk) "next" else "chunk"
                resumeAtNextChunk = false
                connectAt(chunkId, why = why)
            } else if (hold != TransmissionHold.SILENCE) {
                // Any hold other than silence, including the initial WAITING hold, records the
                // chunk as unheard.
                unheard.add(chunkId)
            } else {
                quiet.add(chunkId)
            }
        }
    }

    @Synchronized
    fun hold(reason: TransmissionHold) {
        // A repeated reason, or any hold while finishing, is ignored. With a connection open,
        // pause closes it. Otherwise only the reason is recorded.
        if (hold == reason || finishing) return
        if (ledger.open) pause(reason) else {
            hold = reason
            // A chunk opened during silence but now held for another reason moves from quiet to
            // unheard. At seal time the caller is then told it was paused, not just that it
            // completed empty.
            current?.takeIf(quiet::remove)?.let(unheard::add)
            held(reason)
        }
    }

    @Synchronized
    fun release(reason: TransmissionHold) {
        // Only the reason now in force can be released. Releasing SILENCE while a person hold is
        // active does nothing.
        if (hold != reason || finishing) return
        // The current chunk is no longer reported as paused: resume either reconnects for it or
        // defers to the next chunk.
        current?.let(unheard::remove)
        resume(afterSilence = reason == TransmissionHold.SILENCE)
    }

    // skipped is the number of replay frames this connection will not receive, as chosen by
    // resume.
    private fun connectAt(chunkId: String, skipped: Int = 0, why: String = "chunk") {
        // A chunk that gets a connection no longer completes empty at seal time.
        quiet.remove(chunkId)
        if (disabled || finishing) return
        // The ledger opens for this chunk before connecting, so a failed connect still goes
        // through ledger.close inside abandon.
        ledger.begin(chunkId, skipped.toLong())
        // Position, in frames, of the first audio this connection carries.
        connectedAt = lastSeen - (replayFrames - skipped)
        // An exception from translateTo connects with no translation target.
        asked = try {
            translateTo()
        } catch (_: Exception) {
            null
        }
        // Cleared until the "ready" event says which translation language is served.
        serving = null
        askedAt = System.nanoTime()
        // connect returns null when there is no usable token. Both a null result and an exception
        // count as failure.
        socket = try {
            connect(Listener())
        } catch (e: Exception) {
            Log.w(TAG, "Live transmission unavailable", e)
            null
        }
        note(
            "live connect why=$why skipped=${millis(skipped)}ms " +
                "resent=${millis(replayFrames - skipped)}ms " +
                "channels=$channels" +
                if (socket == null) " failed" else "",
            issue = socket == null,
        )
        // A failed connect reports a lost connection unless a hold is in force, and applies the
        // ledger's close decisions.
        if (socket == null) {
            abandon()
        }
    }

    @Synchronized
    fun audio(samples: ShortArray, count: Int) {
        // count is in interleaved shorts. lastSeen and replayFrames advance in frames per channel,
        // so 3,200 stereo shorts add 1,600.
        lastSeen += (count / channels).toLong()
        // The replay keeps its own copy, so later writes to the caller's array do not reach it.
        val copy = samples.copyOf(count)
        replay.add(copy)
        replayFrames += count / channels
        // listen runs before send. If it resumes, resume has already sent the whole replay, which
        // includes these samples.
        val heard = listen(samples, count)
        // A resumed connection has already been sent these samples from the replay.
        if (!heard && ledger.open) send(samples, count)
    }

    /**
     * Feeds the level detector. Returns true when a silence hold was lifted and
     * the replay, these samples included, has already been sent.
     */
    private fun listen(interleaved: ShortArray, count: Int): Boolean {
        // Mixed down to mono by keeping the loudest channel of each frame.
        val mono = if (channels == 1) interleaved else
            ShortArray(count / channels) { frame ->
                var loudest = 0.toShort()
                // Keeps the sample with the largest magnitude. For example, a stereo pair (120,
                // -300) becomes -300.
                repeat(channels) { channel ->
                    val sample = interleaved[frame * channels + channel]
                    if (abs(sample.toInt()) > abs(loudest.toInt())) loudest = sample
                }
                loudest
            }
        // Frames per channel in this call. Any remainder of count not divisible by channels is
        // ignored.
        val total = count / channels
        var inAudio = 0
        while (inAudio < total) {
            // Tops up the probe frame. For example, with probed 1,200 and 900 new frames, 400
            // complete the frame and 500 start the next.
            val toProbe = minOf(total - inAudio, FRAME_SAMPLES - probed)
            System.arraycopy(mono, inAudio, probe, probed, toProbe)
            probed += toProbe
            inAudio += toProbe
            // The input ran out mid-frame. What was copied stays in probe for the next call.
            if (probed < FRAME_SAMPLES) return false
            probed = 0
            val dbfs = SpeechDetector.dbfs(probe, FRAME_SAMPLES)
            // Where the probed frame began within the current chunk.
            val frameEnd = replayFrames - total + inAudio
            // The probe frame may have started in the previous chunk, so its start is clamped to
            // this chunk's beginning.
            val spokenFrom = (frameEnd - FRAME_SAMPLES).coerceAtLeast(0)
            // Marks the first frame above -70 dBFS, even when the detector does not call it voice.
            if (soundFrom < 0 && dbfs > NO_SOUND_DBFS) soundFrom = spokenFrom
            if (detector.voiced(dbfs)) {
                quietMs = 0L
                if (voiceFrom < 0) voiceFrom = spokenFrom
                // Returns at once with resume's result. Any samples left in this call are not
                // probed.
                if (hold == TransmissionHold.SILENCE) return resume(afterSilence = true)
            } else {
                // Each unvoiced probe frame adds 100 ms. 600 in a row reach the 60,000 ms limit.
                quietMs += FRAME_MS
                // Only an unheld, open connection is paused for silence.
                if (hold == null && ledger.open && quietMs >= SILENCE_PAUSE_MS)
                    pause(TransmissionHold.SILENCE)
            }
        }
        return false
    }

    // The chunk that was current when transmission stopped; resuming inside it
    // waits for the next chunk instead.
    private var left: String? = null
    // Set when a release arrives inside the chunk that was left. The next chunkOpened connects and
    // clears it.
    private var resumeAtNextChunk = false
    // Where voice, and any sound at all, were first heard in the current chunk,
    // in frames; -1 until then.
    private var voiceFrom = -1
    private var soundFrom = -1

    private fun pause(reason: TransmissionHold) {
        // hold is set before abandon, so abandon does not report this stop as a lost connection.
        note("live pause ${reason.name.lowercase()}")
        hold = reason
        // The resume check compares against this chunk.
        left = current
        abandon()
        // The caller is told through cut first, then through held with the reason.
        cut()
        held(reason)
    }

    /** Reconnects for the current chunk and resends the audio that went by while it was off. */
    private fun resume(afterSilence: Boolean): Boolean {
        // The caller learns of the release before any reconnect is attempted.
        hold = null
        quietMs = 0L
        held(null)
        // With no chunk open, nothing reconnects. The next chunkOpened connects because hold is
        // now null.
        val chunkId = current ?: return false
        // The chunk whose connection was dropped is not reopened. The connection waits for the
        // next chunk instead.
        if (chunkId == left) {
            resumeAtNextChunk = true
            return false
        }
        // After silence, start a pre-roll before the first sound or voice of the
        // chunk; any other release resends the whole chunk.
        val heard = listOf(soundFrom, voiceFrom).filter { it >= 0 }.minOrNull() ?: replayFrames
        // For example, soundFrom 50,000 gives a start of 18,000, a 2 s pre-roll. With no marks and
        // replayFrames 100,000, resending starts at 68,000.
        val from = if (afterSilence) (heard - PRE_ROLL_SAMPLES).coerceAtLeast(0) else 0
        connectAt(chunkId, from,
            why = if (!afterSilence) "person" else if (voiceFrom >= 0) "voice" else "entry")
        // If the connect failed, nothing is resent, and audio sends nothing either because the
        // ledger is closed.
        if (!ledger.open) return false
        var framesGone = 0
        // Skips the first `from` frames across the replay arrays. For example, with mono arrays of
        // 4,000 and from 6,000, the first array is skipped, the second is sent from offset 2,000,
        // and the rest are sent whole.
        replay.forEach { frames ->
            val toSend = (from - framesGone).coerceIn(0, frames.size / channels) * channels
            if (toSend == 0) {
                send(frames, frames.size)
            } else if (toSend < frames.size) {
                send(frames.copyOfRange(toSend, frames.size), frames.size - toSend)
            }
            framesGone += frames.size / channels
        }
        // True tells audio not to send its samples a second time.
        return true
    }

    private fun send(samples: ShortArray, count: Int) {
        // Nothing is sent once the connection has been abandoned.
        if (!ledger.open) return
        // The ledger counts frames per channel as they are sent, before packing.
        ledger.audio(count / channels)
        var taken = 0
        while (taken < count && ledger.open) {
            val room = frame.size - filled
            val toCopy = minOf(count - taken, room)
            System.arraycopy(samples, taken, frame, filled, toCopy)
            filled += toCopy
            taken += toCopy
            // Each full frame is flushed. Leftover samples stay in frame for the next send or for
            // finish.
            if (filled == frame.size) flush(final = false)
        }
    }

    @Synchronized
    fun chunkSealed(chunkId: String) {
        // A chunk opened under a hold: the caller marks it paused and it completes empty.
        if (chunkId in unheard) {
            unheard.remove(chunkId)
            // The paused callback is queued before apply's Complete, so on the single writer
            // thread it always runs first.
            if (!writer.isShutdown)
                writer.execute {
                    try {
                        paused(chunkId)
                    } catch (e: Exception) {
                        Log.e(TAG, "Paused chunk not marked", e)
                    }
                }
            // The empty Complete bypasses the ledger, which never saw this chunk.
            apply(listOf(LiveMeetingLedger.Decision.Complete(chunkId, "", emptyList())))
            return
        }
        // A chunk opened during silence completes empty.
        if (chunkId in quiet) {
            quiet.remove(chunkId)
            // Completes empty with no paused call, since silence is not reported as a pause.
            apply(listOf(LiveMeetingLedger.Decision.Complete(chunkId, "", emptyList())))
            return
        }
        // A connection that never became ready is dropped at the seam.
        if (ledger.open && !ready) {
            // Abandoning reports a lost connection unless a hold is in force, and applies close
            // decisions before sealing.
            abandon()
        }
        apply(ledger.sealed(chunkId))
    }

    fun finish(timeoutMs: Long = CLOSE_TIMEOUT_MS) {
        // Only the decision to send stop is made under the monitor.
        val send = synchronized(this) {
            if (finished) return
            finished = true
            finishing = true
            // Without a ready connection there is no one to send stop to. The connection is
            // abandoned and nothing is awaited.
            if (!ledger.open || !ready) {
                abandon()
                false
            } else {
                // Send the last partial frame, padded, before asking the server to stop.
                flush(final = true)
                // True only when the socket accepted the stop message.
                val sent = socket?.send("""{"type":"stop"}""") == true
                sent
            }
        }
        // Waits outside the monitor, because Listener needs the monitor to count down closed.
        // Waiting inside it would always run to the timeout.
        if (send) closed.await(timeoutMs, TimeUnit.MILLISECONDS)
        synchronized(this) {
            // Close decisions are applied after the server's final events, and only then is the
            // socket cancelled.
            apply(ledger.close())
            socket?.cancel()
            socket = null
            ready = false
            partials.clear()
            publish()
        }
        // Settled only after the callbacks already queued on the writer have run.
        try {
            // If the writer is already shut down, execute throws. The latch is then counted down
            // directly.
            writer.execute {
                settled.countDown()
                settling.remove(sessionId, settled)
            }
        } catch (_: RejectedExecutionException) {
            settled.countDown()
            settling.remove(sessionId, settled)
        }
        // Removes the registration only if it still maps to this instance.
        streams.remove(sessionId, this)
        // Shutdown under the monitor means callers that check isShutdown and then execute while
        // holding the monitor cannot see it shut down in between.
        synchronized(this) { writer.shutdown() }
    }

    private fun flush(final: Boolean) {
        if (filled == 0) return
        // A final frame is padded to at least 800 frames per channel (50 ms). The padding stays
        // zero. For example, 300 mono shorts become 1,600 bytes, the last 1,000 of them zero.
        val span = if (final) maxOf(filled, MIN_FRAME_SAMPLES * channels) else filled
        val bytes = ByteArray(span * 2)
        for (index in 0 until filled) {
            val value = frame[index]
            // 16-bit little-endian: low byte first, then high byte.
            bytes[index * 2] = (value.toInt() and 0xFF).toByte()
            bytes[index * 2 + 1] = ((value.toInt() shr 8) and 0xFF).toByte()
        }
        filled = 0
        // Frames queued here are sent in order by the "ready" handler.
        if (ready) socket?.send(bytes.toByteString()) else {
            waiting.add(bytes)
            val frames = span / channels
            waitingSamples += frames
            // The limit is 720,000 frames, 45 s at 16 kHz.
            if (waitingSamples > MAX_WAITING_SAMPLES) {
                // Too much audio waits for a connection that is not ready; give it up.
                note("live gave up waiting queued=${millis(waitingSamples)}ms", issue = true)
                abandon()
            }
        }
    }

    // True only inside retarget, while it abandons the connection.
    private var reconnecting = false

    private fun abandon() {
        // Only an unexpected drop is reported as a lost connection.
        if (!finishing && !reconnecting && hold == null && !disabled && (socket != null || ledger.open))
            connectionLoss(LiveTextLoss.CONNECTION)
        val dying = socket
        // Nulled before cancel, so the close callbacks that follow fail Listener's identity check
        // and are ignored.
        socket = null
        ready = false
        serving = null
        // Queued audio and any half-filled frame are dropped. A later connection gets its audio
        // from the replay.
        waiting.clear()
        waitingSamples = 0
        filled = 0
        partials.clear()
        dying?.cancel()
        // Lets the ledger settle chunks that are still pending on this connection.
        apply(ledger.close())
    }

    private fun apply(decisions: List<LiveMeetingLedger.Decision>) {
        // Decisions run in order on the writer. Each exception is logged so that one failing
        // decision does not stop the rest.
        if (decisions.isNotEmpty() && !writer.isShutdown) writer.execute {
            decisions.forEach { decision ->
                try {
                    when (decision) {
                        is LiveMeetingLedger.Decision.Complete -> complete(decision)
                        is LiveMeetingLedger.Decision.Fallback -> fallback(decision)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Live result not saved for a chunk", e)
                }
            }
        }
        // Publishes even when there were no decisions, so the display reflects the latest state.
        publish()
    }

    private fun publish() {
        // Shown turns belong to one session at a time. Another session's stream shows an empty
        // list.
        val (shown, shownTotal) = shownTurns(sessionId)
        // Pending ledger text and partials are joined with a space. Blank parts are skipped.
        val pending = listOf(ledger.pendingText, partial).filter { it.isNotBlank() }.joinToString(" ")
        mutableDisplay.value = LiveText(
            sessionId, pending, shown, shownTotal,
            // The translation language only shows once the service has agreed to serve one.
            translating = if (ready && serving != null) asked else null,
            connections = connections,
            connected = ready,
        )
    }

    // Reports a connection on which the microphone stayed silent the whole time.
    private fun heardNothing(silence: JSONArray?) {
        // A missing source counts as the microphone.
        val listed = (0 until (silence?.length() ?: 0)).mapNotNull { silence?.optJSONObject(it) }
        val mic = listed.firstOrNull { it.optString("source", SOURCE_MIC) == SOURCE_MIC }
        val silentMs = mic?.optLong("total_ms") ?: return
        // Requires at least 10 s of connection time, with silence within 500 ms of all of it.
        // Total 30,000 with silent 29,600 is reported; silent 29,400 is not.
        if (silentMs < SILENT_CONNECTION_MS || mic.optLong("silent_ms") < silentMs - SILENCE_TOLERANCE_MS) return
        // Where the connection started, in milliseconds.
        val connectedSample = connectedAt * 1000L / 16_000L
        if (!writer.isShutdown) writer.execute {
            try {
                silent(connectedSample, connectedSample + silentMs)
            } catch (e: Exception) {
                Log.e(TAG, "Microphone stretch not saved", e)
            }
        }
    }

    // Prefixed with the connection count, so equal segment ids from different connections do not
    // collide. A missing or empty id gives null.
    private fun key(event: JSONObject) =
        event.optString("segment_id").takeIf(String::isNotEmpty)?.let { "$connections:$it" }

    // The input channel named by a "chN:" segment id, or null.
    private fun input(event: JSONObject) =
        event.optString("segment_id")
            .takeIf { it.length > 3 && it.startsWith("ch") && it[3] == ':' }
            ?.get(2)?.digitToIntOrNull()

    // Queued on the writer, so the callback stays off the socket thread and in order with ledger
    // decisions.
    private fun tell(turn: LiveTurn) {
        if (!writer.isShutdown) writer.execute {
            try {
                translated(turn)
            } catch (e: Exception) {
                Log.e(TAG, "Live translation not kept", e)
            }
        }
    }

    // Partial text per input channel, with its start.
    private val partials = HashMap<Int?, Pair<Long, String>>()
    // Ordered by start. Partials without a start sort last through Long.MAX_VALUE.
    private val partial get() =
        partials.entries.sortedBy { it.value.first }.joinToString(" ") { it.value.second }

    // Every handler takes the stream monitor and first drops events from a socket that is no
    // longer current.
    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Text that is not JSON is ignored.
            val event = try { JSONObject(text) } catch (_: Exception) { return }
            synchronized(this@LiveMeetingStream) {
                if (webSocket !== socket) return
                when (event.optString("type")) {
                    "ready" -> {
                        ready = true
                        refreshed = false
                        // Counted per session in the process, so a new stream for the same session
                        // keeps counting from the last value.
                        connections = connectionCount.computeIfAbsent(sessionId) { AtomicInteger() }
                            .incrementAndGet()
                        note("live ready after=${(System.nanoTime() - askedAt) / 1_000_000L}ms " +
                            "queued=${millis(waitingSamples)}ms n=$connections")
                        // A served language is recorded only when this connection asked for one. A
                        // blank value leaves serving null.
                        serving = if (asked != null) {
                            event.optString("translation_language").trim().takeIf(String::isNotEmpty)
                        } else null
                        // A ready connection clears any loss reported before.
                        connectionLoss(null)
                        publish()
                        // Queued frames go out in the order they were flushed, before any later
                        // audio.
                        waiting.forEach { webSocket.send(it.toByteString()) }
                        waiting.clear()
                        waitingSamples = 0
                    }
                    "samples_ack" -> apply(ledger.acked(event.optLong("received_samples")))
                    "transcript" -> {
                        // For a segment id such as "ch1:…" this is 1. Any other id gives null, the
                        // key for unsplit partials.
                        val half = input(event)
                        if (event.optBoolean("is_final")) {
                            // A final result replaces the partial for its input.
                            partials.remove(half)
                            val channel = event.optLongOrNull("channel")?.toInt()
                            val transcript = event.optString("text").trim().takeIf(String::isNotEmpty)
                            if (transcript != null) {
                                // A turn carries a translation language only when the service is
                                // serving one and the event names one.
                                val served = serving != null &&
                                    event.optString("translation_language").isNotBlank()
                                val asked = this@LiveMeetingStream.asked?.takeIf { served }
                                val keep = event.optString("source_language").trim()
                                    .takeIf { it.isNotEmpty() }
                                // Text already in the target language stands as its own translation.
                                val inline = event.optString("translated_text").trim()
                                    .takeIf { asked != null && it.isNotEmpty() }
                                    ?: transcript.takeIf { asked != null && sameLanguage(keep, asked) }
                                // The turn's translation is translated_text. Otherwise it is the
                                // transcript itself when the source language already matches the
                                // target.
                                val turn = LiveTurn(transcript, channel, key(event),
                                    inline, asked, keep)
                                addShown(sessionId, turn)
                                if (turn.translated != null) tell(turn)
                            }
                            // The ledger gets the raw, untrimmed text even when it is blank, so it
                            // still sees the segment's timing.
                            apply(ledger.final(
                                event.optLongOrNull("start"),
                                event.optLongOrNull("end"),
                                event.optString("text"),
                                channel,
                                half,
                            ))
                        } else {
                            event.optString("text").trim().let { says ->
                                if (says.isEmpty()) partials.remove(half)
                                else {
                                    // A start is recorded even when missing, so the partial sorts
                                    // last in partial.
                                    partials[half] = (event.optLongOrNull("start") ?: Long.MAX_VALUE) to says
                                    ledger.partial(event.optLongOrNull("start"), half)
                                }
                            }
                            publish()
                        }
                    }
                    "transcript_translation" -> {
                        // Only kept when this connection is served the language it asked for.
                        val target = asked.takeIf { serving != null &&
                            event.optString("translation_language").isNotBlank() }
                        val translation = event.optString("translated_text").trim()
                        if (target != null && translation.isNotEmpty()) {
                            // The last shown turn with the same key gets the translation. An event
                            // without a key is dropped.
                            val turn = translateShown(sessionId, key(event) ?: return, translation, target)
                            if (turn != null) {
                                tell(turn)
                                publish()
                            }
                        }
                    }
                    "paused", "stopped" -> {
                        // Microphone silence is checked only for one-channel streams.
                        if (channels == 1) heardNothing(event.optJSONArray("channel_silence"))
                        closed.countDown()
                    }
                    "error" -> {
                        // Upper-cased, so the code checks below ignore case.
                        val code = event.optString("code").uppercase()
                        // Only a sanitized, bounded code goes to the log.
                        note("live error code=${code.filter { it.isLetterOrDigit() || it == '_' }.take(40)}",
                            issue = true)
                        // The first AUTH_INVALID since the last ready starts one token refresh. It
                        // runs on the writer to keep network work off the socket thread.
                        if (code == "AUTH_INVALID" && !refreshed) {
                            refreshed = true
                            if (!writer.isShutdown) writer.execute {
                                // A failed refresh allows another attempt and reports a session
                                // loss. A successful refresh leaves the connection as it is.
                                if (!refresh()) synchronized(this@LiveMeetingStream) {
                                    refreshed = false
                                    connectionLoss(LiveTextLoss.SESSION)
                                }
                            }
                        }
                        else if (code in OTHER_DEVICE) {
                            // The connection is paused, not disabled, so a release can reconnect.
                            pause(TransmissionHold.OTHER_DEVICE)
                        }
                        else if (code in NON_RETRYABLE || code == "AUTH_INVALID") {
                            connectionLoss(lossOf(code))
                            disabled = true
                        }
                    }
                }
            }
        }
        /**
         * Answers the server's close with a normal close.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { ended(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w(TAG, "Live transmission closed", t)
            ended(webSocket)
        }
        /**
         * Close and failure are handled the same way. Only the current socket matters.
         */
        private fun ended(webSocket: WebSocket) {
            synchronized(this@LiveMeetingStream) {
                if (webSocket !== socket) return
                // While finishing, an end counts as closed, so finish stops waiting. Otherwise the
                // drop is abandoned and reported.
                if (finishing) closed.countDown() else {
                    note(
                        "live dropped ${(System.nanoTime() - askedAt) / 1_000_000_000L}s " +
                            "after it was asked",
                        issue = true,
                    )
                    abandon()
                }
            }
        }
    }

    companion object {
        private const val TAG = "LiveMeeting"
        private const val MAX_SHOWN_TURNS = 400
        /**
         * 45 s at 16 kHz, counted in frames per channel.
         */
        private const val MAX_WAITING_SAMPLES = 16_000 * 45
        private const val CLOSE_TIMEOUT_MS = 12_000L
        /**
         * 100 ms at 16 kHz, matching FRAME_MS.
         */
        private const val FRAME_SAMPLES = 1_600
        private const val FRAME_MS = 100L
        /**
         * 50 ms at 16 kHz, the least audio a final frame carries.
         */
        private const val MIN_FRAME_SAMPLES = 800

        const val PAGE_CHANNELS = 2
        /**
         * 2 s at 16 kHz, resent before the first sound after a silence hold.
         */
        const val PRE_ROLL_SAMPLES = 32_000
        /**
         * 600 unvoiced 100 ms frames trigger a silence pause.
         */
        const val SILENCE_PAUSE_MS = 60_000L

        private val NON_RETRYABLE = setOf(
            "CONFIG_MISSING", "AUTH_REQUIRED", "AUTH_INSUFFICIENT_SCOPE", "LIVE_PROVIDER_AUTH",
            "LIVE_PROVIDER_NON_RETRYABLE", "CREDITS_EXHAUSTED", "PLAN_LIMIT_REACHED", "PLAN_FEATURE_REQUIRES_PRO",
        )
        private val OTHER_DEVICE = setOf("CAPTURE_CONFLICT", "CAPTURE_REVOKED")

        /**
         * Maps an error code to the loss shown. Codes not listed count as a connection loss.
         */
        internal fun lossOf(code: String) = when (code) {
            "AUTH_REQUIRED", "AUTH_INSUFFICIENT_SCOPE", "AUTH_INVALID" -> LiveTextLoss.SESSION
            "PLAN_LIMIT_REACHED", "PLAN_FEATURE_REQUIRES_PRO" -> LiveTextLoss.PLAN
            "CREDITS_EXHAUSTED" -> LiveTextLoss.CREDITS
            else -> LiveTextLoss.CONNECTION
        }

        private const val SILENT_CONNECTION_MS = 10_000L
        private const val SILENCE_TOLERANCE_MS = 500L

        /** Level above which a frame counts as sound. */
        const val NO_SOUND_DBFS = -70.0

        // Primary codes that name the same language.
        private val ALIASES = mapOf("nb" to "no", "nn" to "no", "iw" to "he", "in" to "id")

        internal fun request(
            base: String,
            token: String,
            sessionId: String,
            language: String?,
            lease: String? = null,
            channels: Int = 1,
            translateTo: String? = null,
        ): Request {
            // A linked map keeps the query order stable.
            val query = linkedMapOf("session_id" to sessionId, "speakers" to "after")
            // Two channels ask for split inputs. Any other count asks for the microphone source.
            if (channels == PAGE_CHANNELS) {
                query["channels"] = "2"
                query["inputs"] = "split"
            } else query["source"] = SOURCE_MIC
            // Blank optional values are left out of the query.
            language?.takeIf { it.isNotBlank() }?.let { query["language"] = it }
            lease?.takeIf { it.isNotBlank() }?.let { query["capture_lease_id"] = it }
            translateTo?.takeIf { it.isNotBlank() }?.let { query["translate_to"] = it }
            // The http and https schemes become ws and wss. Every query value is URL-encoded.
            return Request.Builder()
                .url("${base.trimEnd('/').replaceFirst("https://", "wss://").replaceFirst("http://", "ws://")}" +
                    "/v1/live/stream?${query.entries.joinToString("&") { (k, v) ->
                        "$k=${URLEncoder.encode(v, "UTF-8")}" }}")
                .header("Authorization", "Bearer $token")
                .build()
        }

        /**
         * A zero read timeout keeps a long, quiet socket open, and the 15 s pings keep it alive.
         */
        private val http by lazy {
            ApiClient.http.newBuilder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(15, TimeUnit.SECONDS)
                .build()
        }

        /** The live transcription service. */
        internal var BASE_URL = "https://api.examplecorp.example"

        /** The live text on screen, process-wide. */
        private val mutableDisplay = MutableStateFlow<LiveText?>(null)
        /**
         * One flow for the whole process. Every stream publishes to it.
         */
        val display: StateFlow<LiveText?> = mutableDisplay.asStateFlow()

        /**
         * The session the shown list belongs to. Adding a turn for another session clears the list
         * first.
         */
        private var shownSession: String? = null
        private val shown = ArrayList<LiveTurn>()
        private var shownTotal = 0

        private fun addShown(sessionId: String, turn: LiveTurn) = synchronized(shown) {
            if (shownSession != sessionId) {
                shownSession = sessionId
                shown.clear()
                shownTotal = 0
            }
            shown.add(turn)
            shownTotal += 1
            // Keeps the last 400 turns, while shownTotal keeps counting. The 401st turn drops the
            // oldest and leaves the total at 401.
            if (shown.size > MAX_SHOWN_TURNS) shown.subList(0, shown.size - MAX_SHOWN_TURNS).clear()
        }

        /** Clears the shown turns and the live text. */
        fun forgetShown() = synchronized(shown) {
            // Clears the display too, so the next publish starts from empty.
            shownSession = null
            shown.clear()
            shownTotal = 0
            mutableDisplay.value = null
        }

        private fun translateShown(
            sessionId: String,
            key: String,
            translated: String,
            language: String,
        ) = synchronized(shown) {
            // Does nothing for another session, or for a key that is no longer shown.
            if (shownSession != sessionId) return@synchronized null
            val index = shown.indexOfLast { it.key == key }
            if (index < 0) return@synchronized null
            shown[index] = shown[index].copy(translated = translated, translatedTo = language)
            shown[index]
        }

        private fun shownTurns(sessionId: String) = synchronized(shown) {
            if (shownSession == sessionId) shown.toList() to shownTotal else emptyList<LiveTurn>() to 0
        }

        /** Translation target taken by the next two-channel stream that is created. */
        @Volatile private var nextPage: String? = null

        // Replaces a retired primary code, keeping the rest of the tag.
        private fun modern(tag: String): String {
            // The head is lowercased for lookup, while the rest of the tag is kept as is. For
            // example, "iw-IL" becomes "he-IL"; "en-US" comes back unchanged.
            val head = tag.substringBefore('-').substringBefore('_').lowercase()
            return (OLD_CODES[head] ?: return tag) + tag.drop(head.length)
        }

        // Retired ISO 639 codes and their replacements.
        private val OLD_CODES = mapOf("in" to "id", "iw" to "he", "ji" to "yi")

        /**
         * A blank or "auto" pick falls back to the app locale's language. Both paths apply modern.
         */
        fun hint(picked: String?, app: Locale = Locale.getDefault()): String? {
            val chosen = picked?.takeIf { it.isNotBlank() && it != "auto" }
            return chosen?.let(::modern) ?: app.language.takeIf(String::isNotBlank)?.let(::modern)
        }

        /**
         * Tells a missing or null field apart from zero.
         */
        private fun JSONObject.optLongOrNull(key: String): Long? =
            if (has(key) && !isNull(key)) optLong(key) else null

        /**
         * Query value and channel_silence source for the microphone.
         */
        const val SOURCE_MIC = "mic"

        /**
         * One settle latch per session, registered while its stream runs.
         */
        private val settling = ConcurrentHashMap<String, CountDownLatch>()
        private val streams = ConcurrentHashMap<String, LiveMeetingStream>()
        // Ready connections per session.
        private val connectionCount = ConcurrentHashMap<String, AtomicInteger>()

        /**
         * Returns true when no stream is registered for the session.
         */
        fun awaitSettled(sessionId: String, timeoutMs: Long) =
            settling[sessionId]?.await(timeoutMs, TimeUnit.MILLISECONDS) ?: true

        /**
         * Wires a stream to the stored token, the session's lease and the per-session translation
         * target.
         */
        fun create(
            context: Context,
            sessionId: String,
            owner: String,
            language: String?,
            lease: () -> String?,
            complete: (LiveMeetingLedger.Decision.Complete) -> Unit,
            fallback: (LiveMeetingLedger.Decision.Fallback) -> Unit,
            cut: () -> Unit,
            held: (TransmissionHold?) -> Unit,
            silent: (startMs: Long, endMs: Long) -> Unit,
            paused: (chunkId: String) -> Unit,
            channels: Int = 1,
            lost: (LiveTextLoss?) -> Unit = {},
            startHeld: TransmissionHold = TransmissionHold.WAITING,
            translated: (LiveTurn) -> Unit = {},
        ): LiveMeetingStream {
            // The application context is kept instead of the caller's context.
            val auth = context.applicationContext
            // A pending next-page target is used only by a two-channel stream. putIfAbsent keeps a
            // target the session already has.
            if (channels == PAGE_CHANNELS) {
                nextPage?.let { translations.putIfAbsent(sessionId, it) }
                nextPage = null
            }
            return LiveMeetingStream(
                sessionId = sessionId,
                connect = { listener ->
                    // Only a token that still belongs to the session's owner is used.
                    AuthStore.token(auth)
                        ?.takeIf { CaptureRuntime.ownerFromToken(it) == owner }
                        ?.let {
                    // The lease and translation target are read anew for each connection. A
                    // missing token, or one for another owner, makes connect return null.
                    http.newWebSocket(
                        request(BASE_URL, it, sessionId, language,
                            lease = lease(), channels = channels,
                            translateTo = translationOf(sessionId)),
                        listener,
                    )
                    }
                },
                complete = complete,
                fallback = fallback,
                refresh = {
                    try {
                        // Renewal counts as done only when the renewed token still belongs to the
                        // same owner.
                        val token = AuthStore.token(auth)
                        token != null && CaptureRuntime.ownerFromToken(SessionManager.refreshOrExpire(auth, token)) == owner
                    } catch (e: Exception) {
                        // A failed renewal counts as not renewed.
                        Log.w(TAG, "Live transmission sign in not renewed", e)
                        false
                    }
                },
                cut = cut,
                held = held,
                silent = silent,
                startHeld = startHeld,
                paused = paused,
                channels = channels,
                lost = lost,
                translateTo = { translationOf(sessionId) },
                translated = translated,
            )
        }

        /**
         * A blank code clears the pending target.
         */
        fun translateNextPage(code: String?) {
            nextPage = code?.takeIf(String::isNotBlank)
        }

        /** The same language whether it arrives with a region or not. */
        private fun sameLanguagePrimary(tag: String?): String? {
            // For example, "nb_NO" becomes "nb" and then "no", so sameLanguage("nb_NO", "no") is
            // true.
            val head = tag?.trim()?.lowercase()?.replace('_', '-')?.substringBefore('-') ?: return null
            return (ALIASES[head] ?: head).takeIf(String::isNotEmpty)
        }

        /**
         * False when either side is null or empty.
         */
        fun sameLanguage(a: String?, b: String?): Boolean {
            val primary = sameLanguagePrimary(a)
            return primary != null && primary == sameLanguagePrimary(b)
        }

        /** Sets or clears the session's translation target and retargets its running stream. */
        fun translateInto(sessionId: String, code: String?) {
            // A null or blank code removes the target. The running stream is then retargeted,
            // which reconnects only if its open connection asked for something else.
            if (code.isNullOrBlank()) translations.remove(sessionId)
            else translations[sessionId] = code
            streams[sessionId]?.retarget()
        }

        /**
         * Read on every connect and by retarget.
         */
        internal fun translationOf(sessionId: String) = translations[sessionId]

        // Translation target per session.
        private val translations = ConcurrentHashMap<String, String>()
    }
}
