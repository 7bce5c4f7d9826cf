/*
 * Wraps a ZipFile so callers can list and open entries while size limits bound what gets unpacked.
 * Each opened stream counts its own bytes and also adds to one running total that every stream
 * from this archive shares, so the order of reads decides which stream hits the archive cap.
 * Closing releases the ZipFile.
 */
package com.alrerix.android.documents

import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

/**
 * Random access into a ZIP the user handed us, keeping its size in check.
 * Both the declared size of an entry and the bytes actually unpacked are
 * capped, per entry and for the whole archive.
 */
internal class SafeArchive(
    file: File,
    private val perEntry: Long = MAX_ENTRY,
    private val total: Long = MAX_TOTAL,
) : AutoCloseable {
    private val zip = ZipFile(file)
    val names = zip.entries().asSequence().map { it.name }.toList()

    /**
     * Never reset, so opening the same entry twice counts its bytes twice.
     */
    private var unpacked = 0L

    fun has(name: String) = zip.getEntry(name) != null

    /** Null when the entry is absent; caps declared and actual sizes. */
    @Throws(IOException::class)
    fun open(name: String): InputStream? {
        val entry = zip.getEntry(name) ?: return null
        // An unknown declared size is -1 and passes this check, but the counting stream below
        // still enforces the cap.
        if (entry.size > perEntry) throw UnsafeDocumentException("entry_too_large")
        val input = zip.getInputStream(entry)
        return object : FilterInputStream(input) {
            private var read = 0L

            override fun read(): Int {
                val byte = super.read()
                if (byte >= 0) count(1)
                return byte
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int =
                count(super.read(b, off, len))

            // A bulk read returns -1 at end of stream, and that value is passed through without
            // being counted.
            private fun count(n: Int): Int {
                if (n > 0) {
                    read += n
                    unpacked += n
                    // The checks run after counting, so bytes that crossed a cap are already in
                    // the caller's buffer when the exception is thrown.
                    if (read > perEntry) throw UnsafeDocumentException("entry_too_large")
                    if (unpacked > total) throw UnsafeDocumentException("archive_too_large")
                }
                return n
            }
        }
    }

    @Throws(IOException::class)
    override fun close() = zip.close()

    companion object {
        const val MAX_ENTRY = 50L * 1024 * 1024
        const val MAX_TOTAL = 200L * 1024 * 1024
    }
}
