/*
 * Gives one holder at a time exclusive use of a lock file. acquire opens the file read-write and
 * tries the lock without waiting. close releases the lock and then closes the file, even if the
 * release throws.
 */
package com.alrerix.android.capture

import java.io.Closeable
import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException

// Advisory, non-blocking lease on a lock file; acquire returns null while another holder owns it.
internal class CaptureLease private constructor(
    private val file: RandomAccessFile,
    private val lock: FileLock,
) : Closeable {
    override fun close() {
        try {
            lock.release()
        } finally {
            file.close()
        }
    }

    companion object {
        fun acquire(path: File): CaptureLease? {
            val file = RandomAccessFile(path, "rw")
            val lock = try {
                file.channel.tryLock()
            } catch (_: OverlappingFileLockException) {
                // If this same JVM already holds the lock, tryLock throws instead of returning
                // null, so both cases become null here.
                null
            } catch (e: Exception) {
                file.close()
                throw e
            }
            if (lock == null) {
                file.close()
                return null
            }
            return CaptureLease(file, lock)
        }
    }
}
