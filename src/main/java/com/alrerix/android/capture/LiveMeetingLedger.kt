/*
 * Tracks a live transcription session against recording chunks and gives each chunk the transcript
 * lines it owns. Callers begin a session, report opened chunks, audio samples and acknowledged
 * progress, and feed partial and final results. The sealed, acked and final calls each return any
 * decisions that have become ready. Positions are kept as absolute sample counts and become
 * chunk-relative milliseconds only when a decision is built. Chunks resolve strictly in the order
 * they were added, and taking a chunk's turns removes them, so a later chunk cannot receive them.
 */
package com.alrerix.android.capture

/**
 * Pure state: maps live transcript events onto sealed recording chunks
 * without assigning an utterance twice.
 * Clock: samples at 16 kHz. Each chunk starts at the audio cursor at the time it is opened.
 * Commits: a sealed chunk resolves as complete once acknowledged audio, finals and
 * pending partials all reach its end; at close() unresolved chunks fall back to the
 * turns confirmed so far.
 */
class LiveMeetingLedger {
    /**
     * Each sealed chunk gets exactly one decision, and an unknown chunk id gets a Fallback with
     * its defaults.
     */
    sealed interface Decision {
        val chunkId: String

        data class Complete(
            override val chunkId: String,
            val text: String,
            val turns: List<Turn>,
        ) : Decision

        data class Fallback(
            override val chunkId: String,
            val heard: Long = 0,
            val text: String = "",
            val turns: List<Turn> = emptyList(),
        ) : Decision
    }

    data class Turn(
        val startMs: Long,
        val endMs: Long,
        val text: String,
        val channel: Int? = null,
    )

    private class Chunk(
        val id: String,
        val start: Long,
        var end: Long? = null,
    )

    private data class Heard(
        val start: Long,
        val end: Long,
        val text: String,
        val channel: Int? = null,
    )

    private class Saying(
        val start: Long,
        val toldAt: Long,
    )

    var open = false
        private set

    private val chunks = ArrayList<Chunk>()
    private val turns = ArrayList<Heard>()
    private val saying = HashMap<Int?, Saying>()
    /**
     * begin does not clear this map, so a chunk left unsealed at close can still be answered when
     * it is sealed after the session ends.
     */
    private val orphans = HashMap<String, Decision.Fallback>()

    private var cursor = 0L
    private var acked = 0L
    private var latestEnd = -1L

    val pendingText: String
        get() = turns.joinToString(" ") { it.text }

    fun begin(chunkId: String, skipped: Long = 0) {
        check(!open)
        open = true
        chunks.clear()
        turns.clear()
        saying.clear()
        cursor = 0
        acked = 0
        latestEnd = -1
        // Starting at -skipped shifts relative times: with skipped 8000, a turn at sample 1600
        // lands at 600 ms.
        chunks += Chunk(chunkId, -skipped)
    }

    fun opened(chunkId: String) {
        if (open) chunks += Chunk(chunkId, cursor)
    }

    fun audio(samples: Int) {
        if (open) cursor += samples
    }

    fun sealed(chunkId: String): List<Decision> {
        orphans.remove(chunkId)?.let { return listOf(it) }
        val chunk = chunks.firstOrNull { it.id == chunkId }
            ?: return listOf(Decision.Fallback(chunkId))
        chunk.end = cursor
        return settle(closed = false)
    }

    // Treat the high-water mark as delivery progress.
    fun acked(samples: Long): List<Decision> {
        if (!open) return emptyList()
        acked = maxOf(acked, samples)
        return settle(closed = false)
    }

    fun partial(startMs: Long?, input: Int? = null) {
        if (open && startMs != null) saying[input] = Saying(startMs * SAMPLES_PER_MS, acked)
    }

    fun final(
        startMs: Long?,
        endMs: Long?,
        text: String,
        channel: Int? = null,
        input: Int? = null,
    ): List<Decision> {
        if (!open) return emptyList()
        saying -= input
        val clean = text.trim()
        if (clean.isEmpty()) return settle(closed = false)

        // Missing times fall back to the other bound and then to latestEnd. For example, startMs
        // 100 with no endMs gives start and end 1600. With neither time, both become latestEnd, or
        // 0 before any final.
        val start = (startMs ?: endMs)?.let { it * SAMPLES_PER_MS } ?: latestEnd.coerceAtLeast(0)
        val end = maxOf(start, (endMs ?: startMs ?: start / SAMPLES_PER_MS) * SAMPLES_PER_MS)
        turns += Heard(start, end, clean, channel)
        latestEnd = maxOf(latestEnd, end)
        return settle(closed = false)
    }

    fun close(): List<Decision> {
        if (!open) return emptyList()
        val decisions = settle(closed = true)
        // After settling, the first chunk left is unsealed. It is stored with an unbounded end,
        // which takes every remaining turn, and waits for a later sealed call.
        chunks.firstOrNull()?.let {
            orphans[it.id] = fallback(it, end = Long.MAX_VALUE)
        }
        open = false
        chunks.clear()
        turns.clear()
        saying.clear()
        return decisions
    }

    private fun sayingFrom(): Long {
        // Partials older than STALE_SAMPLES of acked progress are pruned as a side effect. With
        // none pending, this returns Long.MAX_VALUE, so speech never blocks a chunk.
        saying.values.removeAll { acked - it.toldAt > STALE_SAMPLES }
        return saying.values.minOfOrNull { it.start } ?: Long.MAX_VALUE
    }

    private fun settle(closed: Boolean): List<Decision> {
        val out = ArrayList<Decision>()
        while (chunks.isNotEmpty()) {
            val chunk = chunks.first()
            // An unsealed chunk stops the loop even when closed, which holds back every later
            // chunk.
            val end = chunk.end ?: break
            if (acked >= end && latestEnd >= end && sayingFrom() >= end) {
                val own = take(end)
                out += Decision.Complete(chunk.id, own.joinToString(" ") { it.text }, own.map { chunk.relative(it) })
            } else if (closed) out += fallback(chunk, end) else break
            chunks.removeAt(0)
        }
        return out
    }

    private fun fallback(chunk: Chunk, end: Long): Decision.Fallback {
        var own = take(end)
        // Worked case: start 0, latestEnd 48000, acked 64000 and end 80000 give boundary 48000. A
        // partial from 40000 lowers it to 40000, and a turn spanning 32000–44000 lowers it to
        // 32000, so heard is 32000 samples (2 s).
        var boundary = minOf(maxOf(latestEnd, 0), minOf(acked, end))
        val speech = sayingFrom()
        if (speech < boundary) {
            boundary = speech
            // Move the boundary back so no transcript line crosses it.
            do {
                val starts = own.filter { it.start < boundary && it.end > boundary }.minOfOrNull { it.start } ?: break
                boundary = starts
            } while (true)
            // take has already removed the turns that end after the boundary, and they are not
            // returned.
            own = own.filter { it.end <= boundary }
        }
        return Decision.Fallback(
            chunkId = chunk.id,
            heard = (boundary - chunk.start).coerceAtLeast(0),
            text = own.joinToString(" ") { it.text },
            turns = own.map { chunk.relative(it) },
        )
    }

    /**
     * Assigns every remaining turn that starts before end, wherever it ends.
     */
    private fun take(end: Long): List<Heard> = turns
        .filter { it.start < end }
        .also(turns::removeAll)
        .sortedBy { it.start }

    /**
     * Turns that began before the chunk clamp to 0 ms, and division truncates to whole
     * milliseconds.
     */
    private fun Chunk.relative(turn: Heard) = Turn(
        startMs = (turn.start - start).coerceAtLeast(0) / SAMPLES_PER_MS,
        endMs = (turn.end - start).coerceAtLeast(0) / SAMPLES_PER_MS,
        text = turn.text,
        channel = turn.channel,
    )

    companion object {
        const val SAMPLES_PER_MS = 16L
        // Partials not refreshed within this many acknowledged samples are dropped.
        const val STALE_SAMPLES = 160_000L
    }
}
