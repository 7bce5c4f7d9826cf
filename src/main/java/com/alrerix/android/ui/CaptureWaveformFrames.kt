/*
 * Animates the waveform for 250 ms of frames. Every 80 ms it shifts a new level into the
 * fixed-size history, and it updates slide on each frame.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref

private suspend fun runWaveformFrames(
  pushed: Ref.LongRef,
  history: SnapshotStateList<Float>,
  level: State<Float>,
  slide: MutableFloatState,
  reduced: Boolean,
) {
  var frame = withFrameNanos { it }
  // Zero means nothing has been pushed yet, so the first push waits 80 ms.
  if (pushed.element == 0L) pushed.element = frame
  val start = frame
  // Runs for 250 ms of frames, pushing a new level sample every 80 ms.
  while (frame - start < 250_000_000L) {
    if (frame - pushed.element >= 80_000_000L) {
      pushed.element = frame
      history.removeAt(0)
      history.add(level.value)
    }
    // For example, 40 ms after a push gives 0.5, while reduced pins the value at 0.
    slide.floatValue = if (reduced) 0f
    else ((frame - pushed.element) / 8e7f).coerceIn(0f, 1f)
    frame = withFrameNanos { it }
  }
}
