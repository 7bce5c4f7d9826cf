/*
 * Detects when the microphone becomes free after a call: tick latches true once the free state has
 * held for settleMs, and the companion reads AudioManager state.
 */
package com.alrerix.android.capture

import android.media.AudioManager

/**
 * Emits exactly one settled transition from "the mic is busy" to "it is free".
 */
class CallEnd(private val settleMs: Long = 2_000) {
  private var freeSince = -1L
  private var told = false

  /** Feed one observation; true exactly once, the first after the free period settles. */
  fun tick(inCall: Boolean, nowMs: Long): Boolean {
    if (told) return false
    if (inCall) {
      freeSince = -1L
      return false
    }
    // With settleMs 2000, if the mic is first seen free at 1000, a tick at 2500 returns false, a
    // tick at 3000 returns true, and every later tick returns false.
    if (freeSince < 0) freeSince = nowMs
    told = nowMs - freeSince >= settleMs
    return told
  }

  companion object {
    fun inCall(manager: AudioManager): Boolean =
      manager.mode == AudioManager.MODE_IN_CALL ||
        manager.mode == AudioManager.MODE_IN_COMMUNICATION

    /**
     * Also counts the mic as taken while any recording configuration is active.
     */
    fun micTaken(manager: AudioManager): Boolean =
      inCall(manager) || manager.activeRecordingConfigurations.isNotEmpty()

    /** True only for the mode of an active phone call. */
    fun blocksRecording(mode: Int): Boolean = mode == AudioManager.MODE_IN_CALL
  }
}
