/*
 * Drives a Boolean produced state that marks the meeting-room opening window, then clears it after
 * a delay.
 */
package com.alrerix.android.ui

import android.os.SystemClock
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

/** True for 20 s after the meeting room was opened, then false. */
private suspend fun ProduceStateScope<Boolean>.awaitOpeningWindow(state: CaptureViewState) {
  // A timestamp of zero or less keeps the value false without waiting.
  value = state.meetingRoomOpenedAt > 0L &&
      (SystemClock.elapsedRealtime() - state.meetingRoomOpenedAt) < 20_000L
  if (value) {
    delay(20_000L - (SystemClock.elapsedRealtime() - state.meetingRoomOpenedAt))
    value = false
  }
}
