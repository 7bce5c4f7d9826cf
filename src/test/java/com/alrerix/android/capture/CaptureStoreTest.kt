/*
 * Drives CaptureStore in a temporary folder, mostly over sessions recorded through CaptureEngine.
 * It checks queueing per owner, how chunk results complete a session, and that results are read in
 * chunk order. It also checks cancelling and re-queueing, recovery of captures left mid-recording,
 * and how much audio a preparation covers. A second CaptureStore built on the same root stands in
 * for a restarted process, so anything asserted after it comes from disk.
 */
package com.alrerix.android.capture

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The store rules the transcription queue rests on: what may be queued, how results settle a
 * session, how results are read in order, and how a capture cut short by a dead process is
 * repaired.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class CaptureStoreTest {
    @get:Rule val folder = TemporaryFolder()

    /** A finished meeting of three one-second chunks. */
    private fun recorded(store: CaptureStore): CaptureSession {
        // Each append is 16,000 samples. The two rotations seal chunks 0 and 1, and finish seals
        // chunk 2 as the final one.
        val engine = CaptureEngine(store)
        val id = engine.start("owner-a", CaptureKind.MEETING).id
        repeat(2) {
            engine.append(ShortArray(16_000) { 500 })
            engine.rotate()
        }
        engine.append(ShortArray(16_000) { 500 })
        engine.finish()
        return store.get(id)
    }

    @Test
    fun queuedChunksCompleteOnceAndResultsAreReadInOrderUpToTheFirstGap() {
        val store = CaptureStore(folder.newFolder("captures"))
        val session = recorded(store)
        // Sorting by index makes first, second and third chunks 0, 1 and 2 whatever order the
        // store lists them in.
        val (first, second, third) = session.chunks.sortedBy { it.index }

        // Queueing moves the session and every chunk to PENDING_UPLOAD.
        val queued = store.queue(session.id, "owner-a")
        assertEquals(CaptureState.PENDING_UPLOAD, queued.state)
        assertTrue(queued.chunks.all { it.state == ChunkState.PENDING_UPLOAD })
        // Only the owner given at recording may queue the session.
        assertThrows(IllegalArgumentException::class.java) { store.queue(session.id, "owner-b") }

        // The padded text comes back trimmed as "world" in the results below.
        store.complete(session.id, second.id, " world ")
        // A later chunk's text is not read while an earlier one has none.
        assertEquals(emptyList<Pair<String, String>>(), store.orderedResults(session.id, "owner-a"))
        store.complete(session.id, first.id, "hello")
        assertEquals(
            listOf(first.requestId to "hello", second.requestId to "world"),
            store.orderedResults(session.id, "owner-a"),
        )
        // Two of the three chunks have text, so the session is not yet complete.
        assertEquals(CaptureState.PENDING_UPLOAD, store.get(session.id).state)

        // The same text again is accepted; another text for a completed chunk is refused.
        store.complete(session.id, first.id, "hello")
        assertThrows(IllegalStateException::class.java) { store.complete(session.id, first.id, "other") }
        // The first accepted text is kept after the refused change.
        assertEquals("hello", store.result(store.get(session.id), first))

        store.complete(session.id, third.id, "again")
        // The session completes as soon as its last chunk has text.
        assertEquals(CaptureState.COMPLETED, store.get(session.id).state)
    }

    @Test
    fun aRecordingCannotBeQueuedAndAKeptOrCancelledCaptureLeavesTheQueue() {
        val store = CaptureStore(folder.newFolder("captures"))
        val engine = CaptureEngine(store)
        val id = engine.start("owner-a", CaptureKind.MEETING).id
        // A session still recording can be neither queued nor cancelled.
        assertThrows(IllegalStateException::class.java) { store.queue(id, "owner-a") }
        assertThrows(IllegalStateException::class.java) { store.cancel(id, "owner-a") }
        // The 1,600 samples give the pause a chunk to seal, after which queueing is allowed.
        engine.append(ShortArray(1_600))
        engine.pause(PauseReason.USER)

        store.queue(id, "owner-a")
        val cancelled = store.cancel(id, "owner-a")
        // Cancelling a queued capture sends it back to SAVED, marks it kept, and records CANCELLED
        // as the reason.
        assertEquals(CaptureState.SAVED, cancelled.state)
        assertEquals(PauseReason.CANCELLED, cancelled.pauseReason)
        assertTrue(cancelled.kept)
        assertTrue(cancelled.chunks.all { it.state == ChunkState.SAVED })

        // Queueing again undoes the cancel.
        val requeued = store.queue(id, "owner-a")
        assertEquals(false, requeued.kept)
        assertEquals(null, requeued.pauseReason)
        // The re-queue clears kept and the pause reason, and moves every chunk to PENDING_UPLOAD
        // again.
        assertTrue(requeued.chunks.all { it.state == ChunkState.PENDING_UPLOAD })
    }

    @Test
    fun recoveryPausesACaptureWhoseProcessDiedAndSealsItsWrittenAudio() {
        val root = folder.newFolder("captures")
        val store = CaptureStore(root)
        // A take left as a dead process leaves it: recording, with its open PCM chunk on disk.
        val session = store.create("owner-a", CaptureKind.DICTATION)
        // The state is set by hand so the session looks as if recording was under way.
        store.update(session.id) { it.copy(state = CaptureState.RECORDING) }
        // The dictation chunk is reserved with true and the uploaded copy with false; recovery
        // treats the two differently.
        val chunk = store.reserve(session.id, "wav", "audio/wav", true)
        // The writer is closed by use, leaving 8,000 samples on disk for recovery to count.
        WavAudio.Writer(store.original(store.get(session.id), chunk)).use { it.append(ShortArray(8_000) { 300 }) }
        val uploaded = store.create("owner-a", CaptureKind.FILE)
        val file = store.reserve(uploaded.id, "m4a", "audio/mp4", false)
        // The copy holds plain text, never sealed as a chunk.
        store.original(store.get(uploaded.id), file).writeText("partial copy")

        // A fresh store over the same root reads the sessions back from disk and repairs them.
        val recovered = CaptureStore(root).recover().associateBy { it.id }

        val dictation = recovered.getValue(session.id)
        assertEquals(CaptureState.PAUSED, dictation.state)
        assertEquals(PauseReason.PROCESS_DIED, dictation.pauseReason)
        val sealed = dictation.chunks.single()
        assertEquals(ChunkState.SAVED, sealed.state)
        assertTrue(sealed.isFinal)
        assertEquals(8_000L, sealed.level?.samples)
        // A copy that was never sealed cannot be repaired: it stays open, the capture in error.
        val copy = recovered.getValue(uploaded.id)
        assertEquals(CaptureState.ERROR, copy.state)
        assertEquals(CaptureAction.IMPORT_AGAIN, copy.chunks.single().issue?.action)
        // A capture in ERROR cannot be queued.
        assertThrows(IllegalStateException::class.java) { store.queue(uploaded.id, "owner-a") }
    }

    @Test
    fun aChunkPreparedWholeAfterItsTailGetsAllItsAudio() {
        val store = CaptureStore(folder.newFolder("captures"))
        val session = recorded(store)
        val chunk = session.chunks.minBy { it.index }
        // The preparation hands its input back unchanged, so the sample counts reflect only how
        // much of the chunk is taken.
        val preparation = AudioPreparation { input, _ -> input }
        assertEquals(8_000L, preparation.prepare(store, session, chunk, 8_000L).level.samples)
        // The earlier 8,000-sample preparation does not cap this one, which covers all 16,000
        // samples of chunk 0.
        assertEquals(16_000L, preparation.prepare(store, session, chunk).level.samples)
    }
}
