/*
 * Classifies PCM packets as voice by comparing their dBFS level against thresholds that follow an
 * adaptive noise floor, and holds the voiced state through short gaps.
 */
package com.alrerix.android.audio

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Decides whether a PCM packet carries human voice — with hysteresis,
 * so that breaths and pauses in speech don't drop it.
 */
class SpeechDetector(private val packetMs: Long = 100) {

    var noise = -60.0
        private set
    private var voiced = false
    private var quietMs = 0L

    /** One packet: voice detected? Updates the noise floor. */
    fun voiced(samples: ShortArray, count: Int): Boolean = voiced(dbfs(samples, count))

    /** Same decision for a precomputed level, for callers that also draw it. */
    fun voiced(level: Double): Boolean {
        // With noise at −60 the thresholds are −48 on and −52 off; at −30 they are −20 and −24.
        // Levels between them keep the current state.
        val onThreshold = max(DictationLimits.VOICE_MIN_DBFS, noise + DictationLimits.VOICE_OVER_NOISE_DB)
        val offThreshold = onThreshold - DictationLimits.VOICE_HYSTERESIS_DB
        when {
            level > onThreshold -> { voiced = true; quietMs = 0 }
            level < offThreshold -> {
                quietMs += packetMs
                // 800 ms of low packets, which is eight at the default 100 ms, ends voice.
                if (quietMs >= DictationLimits.VOICE_RELEASE_MS) voiced = false
            }
        }
        // The floor drops at once to any quieter level but rises only 0.5 dB per second, which is
        // 0.05 dB per 100 ms packet.
        noise = if (level < noise) level else noise + DictationLimits.NOISE_RISE_DB_PER_S * packetMs / 1000.0
        return voiced
    }

    companion object {
        fun dbfs(samples: ShortArray, count: Int): Double {
            if (count <= 0) return -120.0
            var sum = 0.0
            for (i in 0 until count) sum += samples[i].toDouble() * samples[i]
            // Full-scale RMS is 1.0. A steady amplitude of 3277 gives about −20 dBFS, and silence
            // or an empty packet gives −120.
            val rms = sqrt(sum / count) / 32768.0
            return if (rms <= 0.0) -120.0 else 20.0 * log10(rms)
        }
    }
}
