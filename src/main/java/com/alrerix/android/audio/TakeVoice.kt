/*
 * Decides for each sealed chunk whether it is sent, reported empty, or held until the take has
 * heard speech. frame feeds every frame's bytes to a shared VoicePeak and FarVoice and records the
 * ids of voiced chunks. sealed reads that state under a lock, so a chunk's frames must reach frame
 * before its seal for its speech to count.
 */
package com.alrerix.android.audio

import java.util.concurrent.ConcurrentHashMap

/**
 * Tracks which chunks carried speech and decides, for each sealed chunk, whether it is sent,
 * reported empty, or held until speech is heard.
 */
class TakeVoice(
    private val before: Boolean = false,
) {
    /** What to do with a chunk that has just been sealed. */
    enum class Fate { SEND, EMPTY, HOLD }

    /** Outcome of sealing a chunk: its fate, held chunks found empty, and held chunks released. */
    data class Sealed(val fate: Fate, val emptied: List<String>, val released: List<String> = emptyList())

    @Volatile private var detected = false
    private val voiced = ConcurrentHashMap.newKeySet<String>()
    private val held = mutableListOf<String>()
    private val peak = VoicePeak()
    private val far = FarVoice()

    /** True when [before] is set, or once a voiced frame was seen and the peak level is loud. */
    val heard: Boolean get() = before || (detected && synchronized(peak) { peak.loud })

    fun frame(
        chunkId: String,
        isVoiced: Boolean,
        pcm: ByteArray,
    ) {
        // Every frame counts toward level and FarVoice, voiced or not; only voiced frames mark the
        // chunk.
        synchronized(peak) { peak.add(pcm) }
        far.frame(chunkId, pcm)
        if (!isVoiced) return
        voiced.add(chunkId)
        detected = true
    }

    /**
     * Seals [chunkId]. Until speech is heard the chunk is held; afterwards the held chunks are
     * split into those that carried speech (released) and those that did not (emptied).
     */
    fun sealed(chunkId: String): Sealed =
        synchronized(this) {
            // With before set, heard is always true and no chunk is ever held.
            if (!heard) {
                held += chunkId
                return@synchronized Sealed(Fate.HOLD, emptyList())
            }
            // With a and b held and only a voiced, sealing c gives released [a], emptied [b], and
            // c's own fate.
            val (released, emptied) = held.partition(::said)
            held.clear()
            Sealed(if (said(chunkId)) Fate.SEND else Fate.EMPTY, emptied, released)
        }

    private fun said(chunkId: String): Boolean = chunkId in voiced || far.heard(chunkId)
}
