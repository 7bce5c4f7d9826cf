/*
 * Detects repeated captures by fingerprinting and comparing files and by matching capture rows
 * whose metadata carries the same content string. print hashes a file's length plus up to three
 * sampled blocks into a short hex string, and sameBytes confirms a match by comparing every byte.
 * A row counts as transcribed when it is COMPLETED or has a deliveredNote. Transcribed indexes the
 * transcribed rows by content so that before can find the latest earlier one of the same owner,
 * and waiting lists untranscribed file rows that still share a row's content.
 */
package com.alrerix.android.capture

import com.alrerix.android.local.CaptureRow
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.security.MessageDigest

object RepeatedFiles {
    /**
     * 65,536 bytes; used both as the sample length in print and as the block size in sameBytes.
     */
    private const val SAMPLE = 64 * 1024

    fun print(file: File): String {
        val size = file.length()
        val digest = MessageDigest.getInstance("SHA-256")
        // The length goes in first as 8 bytes, so files with identical samples but different sizes
        // still get different prints.
        digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putDouble(size.toDouble()).array())
        val ranges =
            if (size <= 3L * SAMPLE) {
                listOf(0L to size)
            } else {
                // For a 1,000,000-byte file, middle is 500,000 - 32,768 = 467,232, giving samples
                // at 0, 467,232 and 934,464.
                val middle = size / 2 - SAMPLE / 2
                listOf(0L to SAMPLE.toLong(), middle to SAMPLE.toLong(), (size - SAMPLE) to SAMPLE.toLong())
            }
        RandomAccessFile(file, "r").use { raf ->
            for ((offset, length) in ranges) {
                val bytes = ByteArray(length.toInt())
                raf.seek(offset)
                raf.readFully(bytes)
                digest.update(bytes)
            }
        }
        // Keeps the first 16 of the 32 digest bytes, giving 32 lowercase hex characters.
        return digest.digest().take(16).joinToString("") { "%02x".format(it) }
    }

    fun sameBytes(a: File, b: File): Boolean {
        if (a.length() != b.length()) return false
        val bufA = ByteArray(SAMPLE)
        val bufB = ByteArray(SAMPLE)
        a.inputStream().buffered().use { inA ->
            b.inputStream().buffered().use { inB ->
                while (true) {
                    // fill returns a full block except at end of stream, so the two counts can
                    // differ only when one file ends early.
                    val na = fill(inA, bufA)
                    val nb = fill(inB, bufB)
                    if (na != nb) return false
                    // Both streams ended together after every earlier block matched.
                    if (na == 0) return true
                    // copyOf trims each buffer to the bytes just read, so stale bytes left from an
                    // earlier block are never compared.
                    if (!bufA.copyOf(na).contentEquals(bufB.copyOf(nb))) return false
                }
            }
        }
        return false
    }

    /**
     * Loops because a single read may return fewer bytes than asked for, and returns a short count
     * only at end of stream.
     */
    private fun fill(input: InputStream, into: ByteArray): Int {
        var total = 0
        while (total < into.size) {
            val n = input.read(into, total, into.size - total)
            if (n < 0) break
            total += n
        }
        return total
    }

    /**
     * times is how many earlier matching rows exist, not just the one whose id and title are
     * reported.
     */
    data class Earlier(val id: String, val at: Long, val noteId: String?, val title: String, val times: Int)

    /** Transcribed rows grouped by their content, leaving out rows without content. */
    class Transcribed(rows: List<CaptureRow>) {
        /**
         * Dropping the empty key stops rows with no content from matching each other.
         */
        private val byContent =
            rows
                .filter { transcribed(it) }
                .groupBy { content(it) }
                .minus("")

        fun before(row: CaptureRow): Earlier? {
            val owner = row.owner
            val earlier =
                byContent[content(row)].orEmpty().filter {
                    // Equal timestamps are ordered by id, so of two rows created together only the
                    // one with the larger id sees the other as earlier.
                    it.id != row.id && it.owner == owner && (it.createdAt < row.createdAt || it.createdAt == row.createdAt && it.id < row.id)
                }
            return earlier.maxByOrNull { it.createdAt }?.let {
                // A blank deliveredNote becomes null.
                Earlier(it.id, it.createdAt, JSONObject(it.metadata).optString("deliveredNote").ifBlank { null }, it.title, earlier.size)
            }
        }

        /**
         * Yields null when the row has already been run or is itself transcribed, otherwise the
         * latest earlier transcribed duplicate.
         */
        fun pending(row: CaptureRow, ran: Boolean = false): Earlier? =
            if (ran || transcribed(row)) null else before(row)
    }

    /** The latest earlier transcribed row of the same owner with the same content, if any. */
    fun earlier(row: CaptureRow, rows: List<CaptureRow>): Earlier? =
        Transcribed(rows).before(row)

    /**
     * Builds a fresh index over all rows on every call.
     */
    fun pending(row: CaptureRow, rows: List<CaptureRow>, ran: Boolean = false): Earlier? =
        Transcribed(rows).pending(row, ran)

    fun content(row: CaptureRow): String = JSONObject(row.metadata).optString("content")

    fun transcribed(row: CaptureRow): Boolean = row.state == "COMPLETED" || JSONObject(row.metadata).optString("deliveredNote").isNotBlank()

    fun waiting(row: CaptureRow, rows: List<CaptureRow>): List<CaptureRow> {
        // A blank content matches nothing, so an empty list comes back.
        val content = content(row).takeIf { it.isNotBlank() } ?: return emptyList()
        return rows
            .filter { it.id != row.id && it.owner == row.owner && !it.trashed && it.kind == "FILE" && content(it) == content && !transcribed(it) }
            .sortedBy { it.createdAt }
    }

    const val CONTENT = "content"
}
