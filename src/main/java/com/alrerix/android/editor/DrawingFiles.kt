/*
 * Stores per-account drawing data as files under a root directory, addressed by validated relative
 * keys. Whole values are replaced through a synced temporary file and a rename. Journal-style data
 * is appended as checksummed lines. Reading those lines back keeps every line up to the first
 * damaged one and cuts the file there, so the next append starts on a clean line. The companion
 * builds the root from a SHA-256 of the owner.
 */
package com.alrerix.android.editor

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest

class DrawingFiles(
    private val root: File,
) {
    fun get(key: String): String? {
        val file = file(key)
        return file.takeIf { it.isFile }?.readText()
    }

    fun put(
        key: String,
        value: String,
    ) {
        val file = file(key)
        file.parentFile?.mkdirs()
        // The value is written and synced to a sibling ".part" file first, so a crash mid-write
        // leaves the previous file untouched until the rename swaps in complete content.
        val part = File("${file.path}.part")
        part.outputStream().use {
            it.write(value.toByteArray())
            it.fd.sync()
        }
        if (!part.renameTo(file)) {
            error("drawing_write")
        }
    }

    fun append(
        key: String,
        line: String,
    ) {
        // A payload containing a newline would split into two records and break the checksum.
        require('\n' !in line) { "drawing_line" }
        val file = file(key)
        file.parentFile?.mkdirs()
        FileOutputStream(file, true).use {
            // Each record is the SHA-256 hex of the payload, a space, the payload, and a newline.
            it.write("${sha(line)} $line\n".toByteArray())
            it.fd.sync()
        }
    }

    // Each line is "<sha256 hex> <payload>"; reading stops at the first torn or corrupt line and the file is truncated there.
    fun lines(key: String): List<String> {
        val file = file(key)
        if (!file.isFile) return emptyList()
        val bytes = file.readBytes()
        val result = mutableListOf<String>()
        var offset = 0
        while (offset < bytes.size) {
            // A final segment with no newline is a torn write, so the loop stops before it.
            val end = bytes.indexOf('\n'.code.toByte(), offset)
            if (end < 0) break
            val line = String(bytes, offset, end - offset)
            // The 64 hex digest characters must be followed by a space at index 64.
            if (line.length < 65 || line[64] != ' ') break
            if (sha(line.substring(65)) != line.substring(0, 64)) break
            result += line.substring(65)
            offset = end + 1
        }
        // Bytes past the last valid line are cut off, so later appends follow a verified record.
        if (offset != bytes.size) {
            RandomAccessFile(file, "rw").use {
                it.setLength(offset.toLong())
                it.fd.sync()
            }
        }
        return result
    }

    private fun file(key: String): File {
        // The key pattern allows no "..", leading slash or other path parts, so every file stays
        // under root.
        require(KEY.matches(key)) { "drawing_key" }
        return File(root, key)
    }

    private fun ByteArray.indexOf(
        value: Byte,
        from: Int,
    ): Int {
        for (index in from until size) {
            if (this[index] == value) return index
        }
        return -1
    }

    companion object {
        private val KEY = Regex("^[a-f0-9]{64}/(owners|sessions|checkpoints|journal)/[A-Za-z0-9-]{1,80}$")
        fun forAccount(
            filesDir: File,
            owner: String,
        ) = DrawingFiles(File(filesDir, "drawings/${sha(owner)}"))

        fun sha(value: String) = MessageDigest
            .getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
