package com.alrerix.android.capture

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How the capture service's start, pause and stop reach the one active recorder through
 * CaptureController: which recorder is reused, restarted or replaced, and which pause reason a
 * stop leaves behind.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class CaptureControllerTest {
    /** Records what the controller asks of it; a stubborn one keeps running through stops. */
    private class Fake(override val sessionId: String?, private var stubborn: Int = 0) : CaptureRecorder {
        override val level: StateFlow<AudioLevel?> = MutableStateFlow(null)
        override var isRunning = false
        val calls = mutableListOf<String>()
        override fun start() { calls += "start"; isRunning = true }
        override fun stop() {
            calls += "stop"
            if (stubborn-- <= 0) isRunning = false
        }
        override fun pause(reason: PauseReason) { calls += "pause:$reason" }
    }

    private val built = mutableListOf<Fake>()

    private fun controller(stubborn: Int = 0) = CaptureController(
        { _, _, session -> Fake(session ?: "new-${built.size}", stubborn).also { built += it } },
        Dispatchers.Unconfined,
    )

    @Test
    fun aRunningRecorderIsReusedAndAPausedSessionRestartsInPlace() = runBlocking {
        val controller = controller()
        val first = controller.start(CaptureKind.DICTATION, CaptureDestination(), null)
        assertSame(first, controller.start(CaptureKind.DICTATION, CaptureDestination(), null))
        assertEquals(1, built.size)

        controller.pause()
        assertEquals(listOf("start", "pause:USER", "stop"), (first as Fake).calls)
        // Resuming the paused session restarts the same recorder.
        assertSame(first, controller.start(CaptureKind.DICTATION, CaptureDestination(), first.sessionId))
        assertEquals(listOf("start", "pause:USER", "stop", "start"), first.calls)
        // Another session may not start while this one is held.
        controller.pause()
        assertThrows(IllegalStateException::class.java) {
            runBlocking { controller.start(CaptureKind.DICTATION, CaptureDestination(), "other") }
        }
        // A start without a session replaces the paused recorder with a new one.
        val next = controller.start(CaptureKind.DICTATION, CaptureDestination(), null)
        assertEquals(2, built.size)
        assertSame(built[1], next)
    }

    @Test
    fun aStopRecordsWhyTheCaptureEndedAndInsistsOnAStubbornRecorder() = runBlocking {
        val cancelled = controller()
        cancelled.start(CaptureKind.MEETING, CaptureDestination(), null)
        cancelled.stop(cancelled = true)
        assertEquals(listOf("start", "pause:CANCELLED", "stop"), built.last().calls)

        val interrupted = controller()
        interrupted.start(CaptureKind.MEETING, CaptureDestination(), null)
        interrupted.stop(interrupted = true)
        assertEquals(listOf("start", "pause:SERVICE_STOPPED", "stop"), built.last().calls)

        val stubborn = controller(stubborn = 10)
        stubborn.start(CaptureKind.DICTATION, CaptureDestination(), null)
        stubborn.stop()
        val recorder = built.last()
        // One stop and at most five more, then the recorder is dropped anyway.
        assertEquals(6, recorder.calls.count { it == "stop" })
        assertTrue(recorder.isRunning)
        val fresh = stubborn.start(CaptureKind.DICTATION, CaptureDestination(), null)
        assertFalse(fresh === recorder)
    }
}
