/*
 * Upload constants and a request body that writes a byte array in fixed slices, reporting the
 * cumulative bytes sent after each flushed slice.
 */
@file:JvmName("TranscribeRepositoryKt")

package com.alrerix.android.net

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

private const val UPLOAD_SLICE = 64 * 1024

private const val ORIGINAL_PART = 5L * 1024 * 1024

const val RUN_BATCH = 3

const val LINK_ANSWER_MINUTES = 30L

/**
 * Rounds up to whole KiB, so 1025 bytes gives 2.
 */
internal fun kib(bytes: Long): Int = ((bytes + 1023) / 1024).toInt()

fun countedBody(
    bytes: ByteArray,
    type: MediaType,
    sent: (Long) -> Unit,
): RequestBody =
    object : RequestBody() {
        override fun contentType() = type

        override fun contentLength() = bytes.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            var offset = 0
            while (offset < bytes.size) {
                // This is a slice length, not an end index. For example, 150,000 bytes are written
                // as 65,536, 65,536 and 18,928, and progress reports 65,536, 131,072 and 150,000.
                val end = minOf(UPLOAD_SLICE, bytes.size - offset)
                sink.write(bytes, offset, end)
                sink.flush()
                offset += end
                sent(offset.toLong())
            }
        }
    }
