/*
 * Serializes start, pause and stop of the single active recorder under one mutex on the given
 * dispatcher, so these calls never interleave. start creates recorders through the factory and
 * keeps the newest one. pause leaves the recorder stored, while stop always clears it.
 */
package com.alrerix.android.capture

import com.alrerix.android.flows.tr
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// How many more times a recorder that keeps running is asked to stop.
private const val STOP_WAITS = 5

class CaptureController(
    private val factory: (CaptureKind, CaptureDestination, String?) -> CaptureRecorder,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val mutex = Mutex()
    private var recorder: CaptureRecorder? = null

    // A running recorder is reused when no session is given; otherwise a running
    // recorder without a session is stopped first, and a recorder of another
    // session must be stopped by the user before a new capture starts.
    suspend fun start(kind: CaptureKind, destination: CaptureDestination, sessionId: String?): CaptureRecorder = withContext(dispatcher) {
        mutex.withLock {
            var current = recorder
            if (current == null || sessionId != null || !current.isRunning) {
                if (current != null && sessionId == null) {
                    current.stop()
                    check(!current.isRunning) { "La captura sigue guardando audio" }
                    recorder = null
                }
                // After the stop above, recorder is null. When a session id is given, a stored
                // recorder of that same session is restarted rather than replaced, and one of a
                // different session fails the check with IllegalStateException.
                current = recorder
                if (current != null) {
                    check(current.sessionId == sessionId) { tr("Detén la captura anterior", "Stop the previous capture") }
                }
                current = current ?: factory(kind, destination, sessionId).also { recorder = it }
                current.start()
            }
            current
        }
    }

    suspend fun pause() = withContext(dispatcher) {
        mutex.withLock {
            recorder?.let {
                it.pause(PauseReason.USER)
                // The recorder stays stored after the pause. A later start with the same session
                // restarts it, and a start without a session stops it and builds a new one.
                it.stop()
                check(!it.isRunning) { "La captura sigue guardando audio" }
            }
        }
    }

    // A cancelled or interrupted capture records its pause reason before it stops.
    suspend fun stop(interrupted: Boolean = false, cancelled: Boolean = false) = withContext(dispatcher) {
        mutex.withLock {
            recorder?.let { current ->
                when {
                    cancelled -> current.pause(PauseReason.CANCELLED)
                    interrupted -> current.pause(PauseReason.SERVICE_STOPPED)
                }
                current.stop()
                // The stop is repeated a bounded number of times while the recorder still runs.
                var waits = STOP_WAITS
                // waits-- decrements after the test, so with STOP_WAITS at 5, at most five more
                // stop calls follow the first. A recorder that still runs afterwards is dropped
                // anyway.
                while (current.isRunning && waits-- > 0) current.stop()
            }
            recorder = null
        }
    }
}
