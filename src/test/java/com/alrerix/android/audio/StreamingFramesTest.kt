package com.alrerix.android.audio

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * How the live tap re-cuts recorded audio into the 100 ms frames a live dictation streams: whole
 * frames as they fill, a partial frame flushed when the chunk is sealed, numbering per chunk, and
 * little-endian samples.
 */
class StreamingFramesTest {
    private val events = mutableListOf<String>()
    private val frames = mutableListOf<ByteArray>()

    private val listener = object : StreamingDictationRecorder.Listener {
        override fun opened(chunkId: String) { events += "opened $chunkId" }
        override fun frame(chunkId: String, index: Int, pcm: ByteArray, voiced: Boolean) {
            events += "frame $chunkId $index ${pcm.size}"
            frames += pcm
        }
        override fun sealed(chunkId: String, lastFrame: Int) { events += "sealed $chunkId $lastFrame" }
        override fun released(chunkId: String, lastFrame: Int) { events += "released $chunkId $lastFrame" }
        override fun ended() { events += "ended" }
    }

    @Test
    fun audioIsCutIntoFramesNumberedPerChunk() {
        val tap = StreamingDictationRecorder.Frames(listener)
        tap.chunkOpened("a")
        // 2,000 samples fill one 1,600-sample frame and leave 400 waiting.
        tap.audio(ShortArray(2_000) { 0x1234.toShort() }, 2_000)
        tap.chunkSealed("a")
        tap.chunkOpened("b")
        tap.chunkSealed("b")
        tap.chunkOpened("c")
        tap.audio(ShortArray(1_000), 1_000)
        // A release flushes what is waiting but keeps the chunk open for more frames.
        tap.released("c")
        tap.audio(ShortArray(1_600), 1_600)
        tap.chunkSealed("c")
        tap.ended()

        assertEquals(
            listOf(
                "opened a", "frame a 0 3200", "frame a 1 800", "sealed a 1",
                "opened b", "sealed b -1",
                "opened c", "frame c 0 2000", "released c 0", "frame c 1 3200", "sealed c 1",
                "ended",
            ),
            events,
        )
        assertEquals(0x34.toByte(), frames.first()[0])
        assertEquals(0x12.toByte(), frames.first()[1])
    }

    @Test
    fun anOlderChunkSealedLateGivesItsOwnLastFrame() {
        val tap = StreamingDictationRecorder.Frames(listener)
        tap.chunkOpened("a")
        tap.audio(ShortArray(1_600), 1_600)
        tap.chunkOpened("b")
        tap.audio(ShortArray(3_200), 3_200)
        tap.chunkSealed("a")

        assertEquals(listOf("opened a", "frame a 0 3200", "opened b", "frame b 0 3200", "frame b 1 3200", "sealed a 0"), events)
    }
}
