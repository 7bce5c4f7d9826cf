/*
 * Derives loudness figures from a chunk's sample count, sum of squares and peak, with RMS scaled
 * against the 16-bit full scale of 32768.
 */
package com.alrerix.android.capture

import kotlin.math.log10
import kotlin.math.sqrt

/** Level facts of a chunk's audio, saved on the chunk once measured. */
data class AudioLevel(
  val samples: Long,
  val sumSquares: Double,
  val peak: Int,
) {
  /**
   * This is a fraction of full scale, so an RMS of 0.01 gives -40 dBFS, which isLow flags.
   */
  val rms: Double
    get() = if (samples == 0L) 0.0 else sqrt(sumSquares / samples) / 32768.0

  /** dBFS of the average level; silence reports the floor, not -infinity. */
  val dbfs: Double
    get() = if (rms == 0.0) -120.0 else 20.0 * log10(rms)

  /** True when the take is quiet enough to warn the user about. */
  val isLow: Boolean get() = samples > 0 && dbfs in -60.0..-35.0

  val isSilent: Boolean get() = dbfs < -60.0

  /**
   * Only low takes get a notice, and silent takes return null.
   */
  val notice: String?
    get() = when {
      isLow -> "Audio bajo, lo compensamos al transcribir"
      else -> null
    }
}
