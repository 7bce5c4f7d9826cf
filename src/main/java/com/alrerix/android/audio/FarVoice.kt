/*
 * Decodes 16-bit PCM frames into per-chunk peak trackers and one SpeechDetector that all chunks
 * share. After each frame, the chunk's room level is set to the detector's current noise. heard
 * then compares the chunk's peak and its multi-window peak to that room level.
 */
package com.alrerix.android.audio

/**
 * Detecta voz lejana por chunk comparando su pico con el piso de ruido del cuarto.
 */
class FarVoice {
    private val detector = SpeechDetector()
    private val chunks = HashMap<String, Chunk>()

    @Synchronized
    fun frame(chunkId: String, pcm: ByteArray) {
        // An odd trailing byte is dropped by the integer division.
        val samples = pcm.size / 2
        // PCM de 16 bits little-endian.
        val shorts = ShortArray(samples) { i ->
            ((pcm[i * 2].toInt() and 0xFF) or (pcm[i * 2 + 1].toInt() shl 8)).toShort()
        }
        val chunk = chunks.getOrPut(chunkId) { Chunk() }
        for (s in shorts) chunk.peak.add(s)
        detector.voiced(shorts, samples)
        // The room level follows the one detector that every chunk feeds, and is clamped to at
        // least -99 dBFS.
        chunk.room = detector.noise.coerceAtLeast(SILENCE_DBFS)
    }

    /**
     * El pico del chunk supera al cuarto y el pico sostenido en varias ventanas
     * también lo supera.
     */
    @Synchronized
    fun heard(chunkId: String): Boolean {
        // A chunk that never received a frame counts as not heard.
        val c = chunks[chunkId] ?: return false
        // Example: with room -60, a peak of -45 passes by 15 dB; the sustained peak must then be
        // at least -54.
        return c.peak.dbfs - c.room >= DictationLimits.FAR_VOICE_OVER_ROOM_DB &&
            c.peak.dbfs(DictationLimits.FAR_VOICE_WINDOWS) - c.room >= DictationLimits.FAR_VOICE_HELD_DB
    }

    private class Chunk {
        var room = 0.0
        val peak = VoicePeak(DictationLimits.FAR_VOICE_WINDOWS)
    }

    private companion object {
        /** Piso mínimo para el ruido del cuarto. */
        @Deprecated("derivar de LocalCapture.SILENCE_DBFS")
        const val SILENCE_DBFS = -99.0
    }
}
