/*
 * Measures the peak loudness of 16-bit PCM by averaging squared samples over windows of 688 and
 * keeping the highest window means in descending order. Samples arrive as bytes or shorts, each
 * finished window is ranked by place, and the dbfs readings also count the partial window.
 */
package com.alrerix.android.audio

import kotlin.math.log10
import kotlin.math.sqrt

/** Keeps the loudest mean-square windows of incoming 16-bit PCM. */
class VoicePeak(
    keep: Int = 1,
) {
    private val loudest = DoubleArray(keep)
    private var squares = 0.0
    private var count = 0

    fun add(pcm: ByteArray) {
        var i = 0
        while (i + 1 < pcm.size) {
            // Little-endian; the signed high byte sign-extends, and an odd trailing byte is
            // skipped.
            val sample = (pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)
            add(sample.toShort())
            i += 2
        }
    }

    fun add(sample: Short) {
        squares += sample.toDouble() * sample
        if (++count < WINDOW) return
        place(squares / count)
        squares = 0.0
        count = 0
    }

    // Inserts a finished window's mean into the descending list of loudest windows.
    private fun place(mean: Double) {
        var i = loudest.size - 1
        // With keep 3, [9, 5, 2] plus 6 becomes [9, 6, 5]; a mean at or below 2 is dropped.
        if (mean <= loudest[i]) return
        while (i > 0 && loudest[i - 1] < mean) {
            loudest[i] = loudest[i - 1]
            i--
        }
        loudest[i] = mean
    }

    /** Level of the loudest window, in dBFS. */
    val dbfs: Double get() = dbfs(keep = 1)

    /**
     * Level of the [keep]-th loudest window, counting the window in progress, in dBFS;
     * -99 when it is silent.
     */
    fun dbfs(keep: Int): Double {
        val mean = if (count > 0) squares / count else 0.0
        // keep must run from 1 to the kept count plus one. A mean square of 32768²/100 gives rms
        // 0.1, which is -20 dBFS.
        val rms = sqrt((loudest.toList() + mean).sortedDescending()[keep - 1]) / 32_768
        return if (rms > 1e-9) 20 * log10(rms) else -99.0
    }

    /** True at -35 dBFS or above. */
    val loud: Boolean get() = dbfs >= -35

    companion object {
        /** Samples per mean-square window. */
        const val WINDOW = 688
    }
}
