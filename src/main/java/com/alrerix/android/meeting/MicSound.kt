/*
 * Counts one dB reading per add and keeps the loudest; NaN in maxDb means nothing counted yet, and
 * take folds another counter in, then clears it.
 */
package com.alrerix.android.meeting

/** Seconds of mic level counted, and the loudest of them in dB. */
internal class MicSound {
  var seconds = 0
  var maxDb = Float.NaN

  fun add(db: Float) {
    seconds++
    maxDb = if (maxDb.isNaN()) db else maxOf(maxDb, db)
  }

  fun take(other: MicSound) {
    seconds += other.seconds
    if (!other.maxDb.isNaN()) maxDb = if (maxDb.isNaN()) other.maxDb else maxOf(maxDb, other.maxDb)
    other.clear()
  }

  fun clear() {
    seconds = 0
    maxDb = Float.NaN
  }
}
