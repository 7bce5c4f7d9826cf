package com.alrerix.android.capture

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The capture state machine as CaptureEngine drives it over a real CaptureStore: start records,
 * a pause seals the open chunk and keeps its reason, a resume continues the same session with a
 * new chunk, and finish saves it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class CaptureEngineTest {
    @get:Rule val folder = TemporaryFolder()

    private fun store() = CaptureStore(folder.newFolder("captures"))

    private fun second(level: Short = 1_000) = ShortArray(16_000) { level }

    @Test
    fun startPauseResumeAndFinishMoveOneSessionThroughItsStates() {
        val store = store()
        val engine = CaptureEngine(store)
        val started = engine.start("owner-a", CaptureKind.DICTATION)
        assertEquals(CaptureState.RECORDING, started.state)
        assertEquals(listOf(ChunkState.WRITING), store.get(started.id).chunks.map { it.state })

        engine.append(second())
        val pausedChunk = requireNotNull(engine.pause(PauseReason.USER))
        val paused = store.get(started.id)
        assertEquals(CaptureState.PAUSED, paused.state)
        assertEquals(PauseReason.USER, paused.pauseReason)
        assertEquals(CaptureAction.RESUME, paused.issue?.action)
        assertEquals(ChunkState.SAVED, pausedChunk.state)
        assertTrue(pausedChunk.isFinal)
        assertEquals(16_000L, pausedChunk.level?.samples)
        // Nothing more can be written once the take is sealed.
        assertThrows(IllegalArgumentException::class.java) { engine.append(second()) }

        // A resume (here by another engine, as after a restart) reopens the same session.
        val again = CaptureEngine(store)
        val resumed = again.start("owner-a", CaptureKind.DICTATION, resumeId = started.id)
        assertEquals(started.id, resumed.id)
        assertEquals(CaptureState.RECORDING, resumed.state)
        assertNull(resumed.pauseReason)
        assertNull(resumed.issue)
        again.append(second())
        val rotated = again.rotate()
        assertEquals(ChunkState.SAVED, rotated.state)
        assertFalse(rotated.isFinal)
        again.append(second(), 8_000)
        val last = requireNotNull(again.finish())
        assertTrue(last.isFinal)

        val saved = store.get(started.id)
        assertEquals(CaptureState.SAVED, saved.state)
        assertNull(saved.pauseReason)
        assertEquals(listOf(0, 1, 2), saved.chunks.map { it.index })
        assertEquals(listOf(16_000L, 16_000L, 8_000L), saved.chunks.map { it.level?.samples })
        assertTrue(saved.chunks.all { it.state == ChunkState.SAVED && store.original(saved, it).length() > 44 })
    }

    @Test
    fun oneEngineRecordsOneCaptureAndAResumeMustMatchItsSession() {
        val store = store()
        val engine = CaptureEngine(store)
        val first = engine.start("owner-a", CaptureKind.MEETING)
        // A second start on a busy engine is refused.
        assertThrows(IllegalStateException::class.java) { engine.start("owner-a", CaptureKind.MEETING) }
        // A session still recording cannot be resumed elsewhere.
        assertThrows(IllegalStateException::class.java) {
            CaptureEngine(store).start("owner-a", CaptureKind.MEETING, resumeId = first.id)
        }
        engine.pause(PauseReason.CALL)
        // Another owner or another kind cannot take the paused session over.
        assertThrows(IllegalArgumentException::class.java) {
            CaptureEngine(store).start("owner-b", CaptureKind.MEETING, resumeId = first.id)
        }
        assertThrows(IllegalArgumentException::class.java) {
            CaptureEngine(store).start("owner-a", CaptureKind.DICTATION, resumeId = first.id)
        }
        // Nor can a resume change the options the session was recorded with.
        assertThrows(IllegalArgumentException::class.java) {
            CaptureEngine(store).start(
                "owner-a", CaptureKind.MEETING, resumeId = first.id, options = CaptureOptions(language = "fr"),
            )
        }
        assertEquals(PauseReason.CALL, store.get(first.id).pauseReason)
    }

    @Test
    fun anImportIsOneSealedChunkAndAnEmptyOneLeavesNothingBehind() {
        val store = store()
        val engine = CaptureEngine(store)
        val (session, chunk) = engine.import(
            "owner-a", CaptureKind.FILE, "talk.m4a", "audio/mp4", { "not really audio".byteInputStream() },
        )
        assertEquals(listOf(chunk.id), session.chunks.map { it.id })
        assertEquals(ChunkState.SAVED, chunk.state)
        assertTrue(chunk.isFinal)
        assertTrue(chunk.originalName.endsWith(".m4a"))

        assertThrows(IllegalStateException::class.java) {
            engine.import("owner-a", CaptureKind.FILE, "empty.wav", "audio/wav", { ByteArray(0).inputStream() })
        }
        assertEquals(listOf(session.id), store.sessions.value.map { it.id })
    }
}
