/*
 * Drives live dictation for one take. The recorder reports each part as it opens, each audio
 * packet, and each seal. Each part is then streamed, committed and completed with the returned
 * text, or handed to upload, or completed empty when judged silent. The `owned` set is the claim
 * that decides who finishes a part: every path that completes, uploads or drops a part first
 * removes its id, so only one path acts. Part state lives in an Open record keyed by chunk id
 * until the part is sealed or the take ends. `early` holds text that beat the seal, and `held`
 * keeps silent parts until voice is heard. The `cut` property must be wired to the recorder for
 * pause, idle, early-text and fallback cuts to happen.
 */
package com.alrerix.android.capture

import com.alrerix.android.audio.DictationLimits
import com.alrerix.android.audio.FarVoice
import com.alrerix.android.audio.StreamingDictationRecorder
import com.alrerix.android.flows.tr
import com.alrerix.android.net.DictationStreamClient
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Streams the parts of a take to live dictation while they are being recorded. A part the
 * stream cannot finish is uploaded instead, and a part that is plainly silent is completed empty.
 */
class LiveTake(
    private val store: CaptureStore,
    private val begin: (
        dictationId: String,
        accessToken: String,
        options: DictationStreamClient.Options,
        callback: DictationStreamClient.Callback,
    ) -> DictationStreamClient.Handle?,
    private val owner: String,
    private val session: () -> String,
    private val owned: MutableSet<String>,
    private val upload: (sessionId: String, chunkId: String) -> Unit,
    private val silenceDbfs: Double,
    private val log: (String) -> Unit = {},
    private val packetMs: Long = 100,
    private val later: (afterMs: Long, run: () -> Unit) -> Unit = { _, _ -> },
    private val commitGuardMs: Long = COMMIT_GUARD_MS,
    heard: Boolean = false,
    private val idleAfterMs: Long? = null,
    private val onPartial: (String) -> Unit = {},
    private val shortChunks: Boolean = false,
    private val notice: (String) -> Unit = {},
) : StreamingDictationRecorder.Listener {

    // Open parts by id; an entry leaves when its part is sealed or the take ends, so stream
    // callbacks that find no entry skip that part.
    private val chunks = ConcurrentHashMap<String, Open>()
    // The most recently opened part; keepGoing acts only on it.
    @Volatile private var current: Open? = null
    // Fed every packet, including those of lost parts, so sealed can ask whether a part that
    // measured quiet still carried voice.
    private val far = FarVoice()

    /** Parts that have been sealed. */
    private val sealedChunks: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** A part whose text arrived before the part had been sealed. */
    private val early = ConcurrentHashMap<String, String>()

    /** Every part this take has claimed. */
    private val mine: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Whether voice has been heard anywhere in this take. */
    @Volatile private var heard = heard

    /** The first part streams at once; later parts wait for voice. */
    @Volatile private var first: Boolean = true
    /** Silent parts recorded before any voice was heard; completed empty once it is. */
    private val held = ArrayList<String>()

    override fun opened(chunkId: String) {
        val open = Open(chunkId)
        chunks[chunkId] = open
        current = open
        if (first) {
            first = false
            start(open)
        } else if (streamLost) {
            // A live connection already failed; keep this chunk's own socket closed.
            open.lost = true
        } else {
            open.waitsForVoice = true
        }
    }

    // Does nothing when no part is open, the part is lost, or its stream has not started.
    fun keepGoing() {
        val open = current?.takeUnless { it.lost } ?: return
        open.handle?.keepGoing()
    }

    // Counters are updated before the lost check, so pause cuts still work for parts that stream
    // nothing.
    override fun frame(chunkId: String, index: Int, pcm: ByteArray, voiced: Boolean) {
        far.frame(chunkId, pcm)
        val open = chunks[chunkId] ?: return
        open.packets++
        open.quietRun = if (voiced) 0 else open.quietRun + 1
        if (voiced && !open.spoke) {
            open.spoke = true
            // spokeAt is the packet count before this one: with packetMs 100, a part first voiced
            // at its 31st packet gets spokeAt 30, and spokenMs counts from there.
            open.spokeAt = open.packets - 1
        }
        if (shortChunks) cutAtPause(open)
        if (open.lost) return
        if (open.waitsForVoice) {
            if (!voiced) {
                open.preRoll.addLast(pcm)
                // Keeps only the last PRE_ROLL_PACKETS silent packets, so the stream gets the
                // lead-in to the first word.
                if (open.preRoll.size > PRE_ROLL_PACKETS) open.preRoll.removeFirst()
                return
            }
            open.waitsForVoice = false
            val handle = start(open)
            // Pre-roll goes out first, flagged unvoiced, with consecutive indices. If start
            // failed, the handle is null, these packets are dropped, and the next check returns.
            for (held in open.preRoll) {
                handle?.frame(open.sent++, held, false)
            }
            open.preRoll.clear()
        }
        val handle = open.handle ?: return
        handle.frame(open.sent++, pcm, voiced)
        if (voiced && !open.voiced) {
            open.voiced = true
            voiceArrived(session())
        }

        // Counts consecutive silent packets across the whole take, not per part, and only packets
        // actually streamed; a voiced packet in any part resets it.
        quietPackets = if (voiced) 0 else quietPackets + 1
        // A live stream that hears only silence for idleAfterMs is dropped; the take goes on by file.
        val after = idleAfterMs ?: return
        // For example, with packetMs 100 and idleAfterMs 8000, the 80th silent packet in a row
        // sets streamLost, so no later part streams, and asks for a cut.
        if (quietPackets * packetMs >= after && !streamLost) {
            streamLost = true
            log("session=${session()} vivo sin voz ${quietPackets * packetMs}ms, sigue por archivo")
            cut()
        }
    }

    // With short chunks a part is cut after 15 s of speech, or after 10 s at a pause of 300 ms.
    private fun cutAtPause(open: Open) {
        if (open.cutAsked) return
        // A streaming part is measured only once it has spoken. A lost part is measured anyway,
        // and if it never spoke, spokeAt stays 0 and its whole length counts.
        if (!open.lost && !open.spoke) return
        val spoke = spokenMs(open)
        val quiet = open.quietRun * packetMs
        // At packetMs 100: 12,000 ms since first voice with 3 quiet packets (300 ms) cuts; 12,000
        // ms with 2 quiet packets does not; 15,000 ms cuts whatever the pause.
        if (spoke < 15_000L && (spoke < 10_000L || quiet < 300L)) return
        open.cutAsked = true
        cut()
    }

    private fun spokenMs(open: Open) = (open.packets - open.spokeAt) * packetMs
    // Set by the idle check and never cleared here; from then on, start refuses every part.
    @Volatile private var streamLost = false
    /** Asks the recorder to cut the current part. */
    @Volatile var cut: () -> Unit = {}
    private var quietPackets = 0L

    // Claims the part in both owned and mine before opening the stream. On failure, only the owned
    // claim is dropped, so ended still counts the part when deciding whether to clear the preview.
    // Returns null when the part is not streamed.
    private fun start(open: Open): DictationStreamClient.Handle? {
        if (streamLost) {
            open.lost = true
            return null
        }
        val sessionId = session()
        val capture = store.get(sessionId)
        // single throws unless the stored take holds exactly one part with this id.
        val chunk = capture.chunks.single { it.id == open.chunkId }
        owned.add(open.chunkId)
        mine.add(open.chunkId)
        val handle = try {
            // owner is passed as the access token, and the dictation id derives from the part's
            // requestId.
            begin(dictationId(chunk), owner, DictationStreamClient.Options(capture.options.language), callback(sessionId, open.chunkId))
        } catch (e: Exception) {
            log("session=$sessionId tramo=${chunk.index} vivo sin empezar ${e.javaClass.simpleName}")
            notice(tr(
                "Un tramo del dictado llega al terminarlo. No se pierde nada.",
                "Part of the dictation arrives when it ends. Nothing is lost.",
            ))
            null
        }
        if (handle == null) {
            owned.remove(open.chunkId)
            open.lost = true
        } else {
            open.handle = handle
        }
        return handle
    }

    // Preview failures are logged and swallowed so they cannot break recorder or stream callbacks;
    // an empty string clears the preview.
    private fun report(text: String) {
        try {
            onPartial(text)
        } catch (e: Exception) {
            log("vivo parcial sin mostrar ${e.javaClass.simpleName}")
        }
    }

    // Acts once per take, on the first streamed voiced packet. Silent parts held until then are
    // completed empty.
    private fun voiceArrived(sessionId: String) {
        if (heard) return
        heard = true
        val waiting = synchronized(held) { held.toList().also { held.clear() } }
        for (chunkId in waiting) completeEmpty(sessionId, chunkId)
    }

    // Marks the part sealed before reading early, while text stores into early before checking
    // sealedChunks. When both race, one of them always sees the text, and early.remove lets only
    // one complete it.
    override fun sealed(chunkId: String, lastFrame: Int) {
        sealedChunks.add(chunkId)
        val open = chunks.remove(chunkId) ?: return
        val capture = store.get(session())
        val chunk = capture.chunks.single { it.id == chunkId }
        val cancelled = capture.pauseReason == PauseReason.CANCELLED
        val handle = open.handle
        if (handle != null) {
            // A streamed part no longer claimed was already finished by text, fallback or give-up,
            // and is left alone.
            if (chunkId !in owned) return
            if (cancelled) {
                owned.remove(chunkId)
                // A cancelled take abandons the stream; the flag is true only when the part never
                // carried voice.
                handle.cancel(!open.voiced)
                report("")
                return
            }
            val waiting = early.remove(chunkId)
            if (waiting != null) {
                completeShown(capture.id, chunkId, waiting)
                return
            }
            if (open.voiced) {
                if (!open.committed) commit(open, handle, capture.id, chunk.index)
                return
            }
            // A part that streamed but never voiced is dropped from the stream and falls through
            // to the silence check.
            owned.remove(chunkId)
            handle.cancel(true)
        }
        val level = chunk.level
        // Silent means no samples, or a level not at least -35 dBFS (the negated test also catches
        // NaN), and FarVoice heard nothing. So -40 dBFS qualifies and -30 does not. A part failing
        // this test is not claimed here.
        if (!cancelled && !open.lost && level != null && (level.samples <= 0L || !(level.dbfs >= DictationLimits.SILENT_CHUNK_DBFS)) && !far.heard(chunkId)) {
            owned.add(chunkId)
            mine.add(chunkId)
            // Before any voice in the take, silent parts are held; if the take ends still silent,
            // ended unclaims them without completing them.
            if (heard) {
                completeEmpty(capture.id, chunkId)
            } else {
                synchronized(held) { held.add(chunkId) }
            }
            log("session=${capture.id} tramo=${chunk.index} vivo sin voz, no se envía")
        }
    }

    // Commits a part before it is sealed when its stream is live and voiced and no text is
    // waiting; sealed then skips the commit because committed is set.
    fun released(chunkId: String) {
        val open = chunks[chunkId] ?: return
        val handle = open.handle
        if (handle != null && !open.lost && !open.committed && open.voiced && chunkId in owned && !early.containsKey(chunkId)) {
            val sessionId = session()
            val chunk = store.get(session()).chunks.single { it.id == chunkId }
            commit(open, handle, sessionId, chunk.index)
        }
    }

    private fun callback(sessionId: String, chunkId: String) = object : DictationStreamClient.Callback {

        override fun partial(text: String) {
            val open = chunks[chunkId] ?: return
            if (open.lost) return
            report(text.trim())
        }

        override fun text(text: String, credits: Double?) {
            // Text that arrives before the part is sealed is kept until it is.
            if (chunkId in sealedChunks) completeShown(sessionId, chunkId, text)
            else {
                // If sealed ran between the check above and this store, the recheck below
                // completes the text instead.
                early[chunkId] = text
                if (chunkId in sealedChunks) early.remove(chunkId)?.let { completeShown(sessionId, chunkId, it) }
                else {
                    // Stop streaming this part and, unless it is already committed, ask for a cut.
                    val open = chunks[chunkId]
                    // An unsealed part that already has its text stops streaming. The cut seals it
                    // so that sealed completes it from early.
                    if (open != null) {
                        open.lost = true
                        if (!open.committed) cut()
                    }
                }
            }
        }

        override fun fallback(reason: String) {
            // Acts only while the part is still claimed, so a fallback after text, cancellation or
            // give-up is ignored.
            if (!owned.remove(chunkId)) return
            log("session=$sessionId chunk=$chunkId vivo respaldo motivo=$reason")
            report("")
            // A still-recording part with less than CUT_AFTER_MS of speech is not cut. Having lost
            // its claim, it is skipped when sealed.
            val open = chunks[chunkId]
            if (open != null) open.lost = true
            // Already sealed: upload the part from its own file.
            if (chunkId in sealedChunks) {
                tryUpload(sessionId, chunkId)
            } else if (open != null && spokenMs(open) >= CUT_AFTER_MS) {
                // Still recording: cut here so the part is sealed and uploaded.
                cut()
            }
        }
    }

    /* Completes a part with no text; only used for parts judged silent. */
    private fun completeEmpty(sessionId: String, chunkId: String) = complete(sessionId, chunkId, "")

    private fun completeShown(sessionId: String, chunkId: String, text: String) {
        complete(sessionId, chunkId, text)
        report("")
    }

    private fun complete(sessionId: String, chunkId: String, text: String) {
        // Removing the claim first keeps completion to once per part. If storing fails, the part
        // is uploaded from its file instead.
        if (!owned.remove(chunkId)) return
        try {
            store.complete(sessionId, chunkId, text)
        } catch (e: Exception) {
            log("session=$sessionId chunk=$chunkId vivo sin guardar ${e.message}")
            tryUpload(sessionId, chunkId)
        }
    }

    private fun tryUpload(sessionId: String, chunkId: String) {
        try {
            upload(sessionId, chunkId)
        } catch (e: Exception) {
            // Upload failure is reported as an issue offering TRANSCRIBE instead of being thrown
            // into the caller.
            store.report(CaptureIssue(
                tr(
                    "El tramo está guardado, pero no se pudo enviar: {0}",
                    "The part is saved, but it could not be sent: {0}",
                    e.message,
                ),
                CaptureAction.TRANSCRIBE,
            ))
        }
    }

    /**
     * Commits the stream up to the last packet sent. If no text arrives within commitGuardMs,
     * the part is uploaded instead.
     */
    private fun commit(open: Open, handle: DictationStreamClient.Handle, sessionId: String, index: Int) {
        // Set before the commit goes out, so released and sealed never commit twice.
        open.committed = true
        val chunkId = open.chunkId
        // WAITING is left only once: either the commit goes out or the guard gives up, not both.
        val state = AtomicInteger(COMMIT_WAITING)
        // Commits through the last index sent. The lambda returns true only when it moves the
        // state out of WAITING, and then starts a second guard counted from that moment.
        handle.commit(open.sent - 1) {
            if (state.compareAndSet(COMMIT_WAITING, COMMIT_LEFT)) {
                log("session=$sessionId tramo=$index vivo commit enviado")
                later(commitGuardMs) { giveUp(handle, sessionId, chunkId, index) }
                true
            } else false
        }
        log("session=$sessionId tramo=$index vivo commit paquetes=${open.sent}")
        // If the lambda has not run within commitGuardMs (17 s by default), the part is given up.
        // So a part waits at most that long for the commit to go out, then that long again for
        // text.
        later(commitGuardMs) {
            if (state.compareAndSet(COMMIT_WAITING, COMMIT_GIVEN_UP)) giveUp(handle, sessionId, chunkId, index)
        }
    }

    private fun giveUp(handle: DictationStreamClient.Handle, sessionId: String, chunkId: String, index: Int) {
        // Does nothing once text has completed the part, since that removed the claim.
        if (!owned.remove(chunkId)) return
        log("session=$sessionId tramo=$index vivo sin resultado, se sube")
        handle.cancel(true)
        report("")
        tryUpload(sessionId, chunkId)
    }

    override fun ended() {
        // Parts still open when the take ends are dropped from the stream and unclaimed, neither
        // completed nor uploaded.
        for (open in chunks.values.toList()) {
            chunks.remove(open.chunkId)
            open.lost = true
            owned.remove(open.chunkId)
            open.handle?.cancel(true)
            log("session=${session()} vivo tramo sin sellar, queda para la recuperación")
        }
        if (!heard) {
            val waiting = synchronized(held) { held.toList().also { held.clear() } }
            owned.removeAll(waiting.toSet())
        }
        // The preview is cleared only once no part of this take is still owned.
        if (mine.none { it in owned }) report("")
    }

    // Per-part state: sent is the next packet index for the stream, while packets counts every
    // packet seen, streamed or not.
    private class Open(val chunkId: String) {
        var sent = 0
        var handle: DictationStreamClient.Handle? = null
        @Volatile var lost = false
        var waitsForVoice = false

        @Volatile var voiced = false
        var cutAsked = false
        var spoke = false
        var spokeAt = 0L
        var packets = 0L
        var quietRun = 0L

        val preRoll = ArrayDeque<ByteArray>()
        @Volatile var committed = false
    }

    companion object {
        const val PRE_ROLL_PACKETS = 10
        private const val COMMIT_WAITING = 0
        private const val COMMIT_LEFT = 1
        private const val COMMIT_GIVEN_UP = 2

        /**
         * Speech length a still-recording part needs before a fallback cuts it.
         */
        const val CUT_AFTER_MS = 5_000L
        const val COMMIT_GUARD_MS = 17_000L

        /**
         * Every part's stream uses its requestId with the same fixed suffix.
         */
        fun dictationId(chunk: CaptureChunk) = "${chunk.requestId}-0"
    }
}
