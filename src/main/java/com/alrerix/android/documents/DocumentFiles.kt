/*
 * Byte-level helpers for received documents: a bounded copy into the cache, a bounded read, and
 * a content key that identifies a file by its bytes.
 */
package com.alrerix.android.documents

import java.io.File
import java.io.InputStream
import java.security.MessageDigest

/**
 * Copies this stream into [target], failing with TooLarge (carrying [detail]) once more than
 * [limit] bytes arrive; the partial copy is deleted then.
 */
fun InputStream.copyBounded(target: File, limit: Long, detail: String? = null) {
    var total = 0L
    val buffer = ByteArray(64 * 1024)
    try {
        target.outputStream().use { out ->
            while (true) {
                val read = read(buffer)
                if (read < 0) break
                total += read
                if (total > limit) throw ConvertException(ConvertFailure.TooLarge, detail)
                out.write(buffer, 0, read)
            }
        }
    } catch (error: Exception) {
        target.delete()
        throw error
    }
}

/** Reads at most [count] bytes, fewer only when the stream ends first. */
fun InputStream.readNBytesCompat(count: Int): ByteArray {
    val out = java.io.ByteArrayOutputStream()
    val buffer = ByteArray(64 * 1024)
    var left = count
    while (left > 0) {
        val read = read(buffer, 0, minOf(buffer.size, left))
        if (read < 0) break
        out.write(buffer, 0, read)
        left -= read
    }
    return out.toByteArray()
}

/** SHA-256 of the file's bytes as 64 lowercase hex characters. */
fun documentKey(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
