/*
 * Contract for an audio recorder that exposes a live level, the current session id and controls to
 * start, stop and pause.
 */
package com.alrerix.android.capture

import kotlinx.coroutines.flow.StateFlow

interface CaptureRecorder {
    val level: StateFlow<AudioLevel?>
    val sessionId: String?
    val isRunning: Boolean

    fun start()
    fun stop()
    fun pause(reason: PauseReason)
}
