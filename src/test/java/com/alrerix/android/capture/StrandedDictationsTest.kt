package com.alrerix.android.capture

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Dictations that a dead process or a stopped service left paused are kept and may be sent on to
 * their note; those a running take holds, or the user paused, are left alone.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class StrandedDictationsTest {
    @get:Rule val folder = TemporaryFolder()

    private fun paused(store: CaptureStore, reason: PauseReason, kind: CaptureKind = CaptureKind.DICTATION): String {
        val engine = CaptureEngine(store)
        val id = engine.start("owner-a", kind, CaptureDestination("note-1", "android-note")).id
        engine.append(ShortArray(16_000) { 2_000 })
        engine.pause(reason)
        return id
    }

    @Test
    fun onlyDictationsLeftByTheProcessOrTheSystemAreSettled() {
        val store = CaptureStore(folder.newFolder("captures"))
        val died = paused(store, PauseReason.PROCESS_DIED)
        val stopped = paused(store, PauseReason.SERVICE_STOPPED)
        val held = paused(store, PauseReason.PROCESS_DIED)
        val byUser = paused(store, PauseReason.USER)
        val meeting = paused(store, PauseReason.PROCESS_DIED, CaptureKind.MEETING)

        val settled = store.settleStrandedDictations(setOf(held))

        assertEquals(setOf(died, stopped), settled.toSet())
        settled.forEach {
            val session = store.get(it)
            assertEquals(CaptureState.SAVED, session.state)
            assertTrue(session.kept)
        }
        listOf(held, byUser, meeting).forEach { assertEquals(CaptureState.PAUSED, store.get(it).state) }
    }

    @Test
    fun aKeptDictationGoesOnOnlyToItsNoteAndOnlyWithSomethingHeardLeftToSend() {
        val store = CaptureStore(folder.newFolder("captures"))
        val id = paused(store, PauseReason.PROCESS_DIED)
        val session = store.keep(id)
        assertTrue(StrandedDictations.deliverable(session) { false })
        // Every chunk already has its text: nothing is left to send.
        assertFalse(StrandedDictations.deliverable(session) { true })
        // Without a note, or cancelled, it stays in Recordings.
        assertFalse(StrandedDictations.deliverable(session.copy(destination = CaptureDestination(null, "android-note"))) { false })
        assertFalse(StrandedDictations.deliverable(session.copy(pauseReason = PauseReason.CANCELLED)) { false })
        // A take that heard nothing is not sent.
        val silent = session.copy(chunks = session.chunks.map { it.copy(level = AudioLevel(16_000, 0.0, 0)) })
        assertFalse(StrandedDictations.deliverable(silent) { false })
    }
}
