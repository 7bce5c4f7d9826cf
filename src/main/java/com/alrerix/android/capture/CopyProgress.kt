/*
 * A process-wide singleton publishes the state of one file copy through a StateFlow. Call file()
 * first to set the batch position. begin() or track() then clears any earlier cancel and publishes
 * zero progress. step() or the wrapped stream's reads publish updates and throw Cancelled once
 * cancel() has been called. finished() clears the state, and filesDone() resets the batch
 * counters.
 */
package com.alrerix.android.capture

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Progress of the running file copy. */
object CopyProgress {

    data class Copy(
        val name: String,
        val done: Long,
        val total: Long?,
        /** Which file this is and how many are being copied. 0 each when
         *  no batch count is set. */
        val file: Int = 0,
        val files: Int = 0,
    ) {
        /** Null when the total is unknown or not positive. */
        val percent: Int? get() = total?.takeIf { it > 0 }?.let { t ->
            (done * 100 / t).toInt().coerceIn(0, 100)
        }
    }

    /**
     * Null while no copy is in progress.
     */
    private val state = MutableStateFlow<Copy?>(null)
    val current: StateFlow<Copy?> = state

    /** Position within the current batch of files. */
    @Volatile private var file = 0
    /**
     * These are copied into each published Copy, so a change only shows at the next publish.
     */
    @Volatile private var files = 0

    /** Set by [cancel]; checked on every read and step. */
    @Volatile private var stopped = false

    /** The copy stopped because the user asked it to, not because it failed. */
    class Cancelled : IOException("copy_cancelled")

    fun file(index: Int, count: Int) {
        file = index
        files = count
    }

    fun cancel() {
        stopped = true
    }

    /**
     * Clearing stopped here means a cancel() made before begin is forgotten.
     */
    fun begin(name: String, total: Long?) {
        stopped = false
        state.value = Copy(name, 0, total, file, files)
    }

    fun step(name: String, done: Long, total: Long) {
        // Throws before publishing, so a cancelled copy never shows further progress.
        if (stopped) throw Cancelled()
        val next = Copy(name, done, total, file, files)
        // Only publish when the visible percentage changes, not per chunk.
        if (next.percent != state.value?.percent) state.value = next
    }

    /**
     * Wraps [input] so that every byte read is counted and progress is
     * published after each further MiB.
     */
    fun track(name: String, total: Long?, input: InputStream): InputStream {
        begin(name, total)
        return object : FilterInputStream(input) {
            private var done = 0L
            private var told = 0L
            // Single-byte reads are refused, so counting and cancel checks only run in the bulk
            // read.
            override fun read(): Int = throw UnsupportedOperationException("bulk reads only")
            override fun read(b: ByteArray, off: Int, len: Int): Int {
                // The check comes before the read, so a cancel takes effect at the next read call.
                if (stopped) throw Cancelled()
                val read = super.read(b, off, len)
                if (read > 0) {
                    done += read
                    // Publish at most once per MiB read.
                    if (done - told >= 1L shl 20) {
                        told = done
                        state.value = Copy(name, done, total, file, files)
                    }
                }
                return read
            }
        }
    }

    /**
     * Clears the progress and the cancel flag but keeps the batch position for the next file.
     */
    fun finished() {
        state.value = null
        stopped = false
    }

    /** Called when the whole batch ended, so the next one starts clean. */
    fun filesDone() { file = 0; files = 0 }
}
