package com.alrerix.android.capture

import java.io.File

/** Marks chunks recorded while paused and reports where they lie, merging neighbours. */
object PausedChunks {
  fun mark(store: CaptureStore, sessionId: String, chunkId: String) {
    File(store.directory(sessionId), "$chunkId.paused").createNewFile()
  }

  /** Ranges, in samples / 16, covered by paused chunks in index order. */
  fun ranges(store: CaptureStore, session: CaptureSession): List<LongRange> {
    val ranges = mutableListOf<LongRange>()
    var start = 0L
    session.chunks.sortedBy { chunk -> chunk.index }.forEach { chunk ->
      val length = (chunk.level?.samples ?: 0L) / 16L
      if (File(store.directory(session.id), "${chunk.id}.paused").exists()) {
        val last = ranges.lastOrNull()
        if (last != null && last.last == start) {
          ranges.removeAt(ranges.lastIndex)
          ranges += last.first..start + length
        } else {
          ranges += start..start + length
        }
      }
      start += length
    }
    return ranges
  }
}
