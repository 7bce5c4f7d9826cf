/*
 * Decodes the bytes of a received text file: a byte order mark picks UTF-8 or UTF-16, clean UTF-8
 * is read as such, and anything else is read as Windows-1252, the usual encoding of older text
 * files. A read cut at a byte cap may end inside a UTF-8 character; that tail is dropped.
 */
package com.alrerix.android.documents

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * The text of [bytes]. With [truncated] set, up to three trailing bytes of an unfinished UTF-8
 * sequence are left out before decoding.
 */
fun decodeSharedText(bytes: ByteArray, truncated: Boolean = false): String {
    fun starts(vararg values: Int) =
        bytes.size >= values.size && values.indices.all { bytes[it] == values[it].toByte() }
    if (starts(0xEF, 0xBB, 0xBF)) return String(utf8Whole(bytes, 3, truncated), Charsets.UTF_8)
    if (starts(0xFF, 0xFE)) return String(bytes, 2, evenLength(bytes.size - 2), Charsets.UTF_16LE)
    if (starts(0xFE, 0xFF)) return String(bytes, 2, evenLength(bytes.size - 2), Charsets.UTF_16BE)
    val body = utf8Whole(bytes, 0, truncated)
    return try {
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(body))
            .toString()
    } catch (_: CharacterCodingException) {
        String(bytes, Charset.forName("windows-1252"))
    }
}

/** A UTF-16 body read to an odd length loses its last half character. */
private fun evenLength(length: Int) = length - length % 2

/** The bytes from [start], without an unfinished UTF-8 sequence at the end of a cut read. */
private fun utf8Whole(bytes: ByteArray, start: Int, truncated: Boolean): ByteArray {
    var end = bytes.size
    if (truncated) {
        // Walk back over continuation bytes to the lead byte of the last sequence.
        var lead = end - 1
        while (lead >= start && lead > end - 4 && bytes[lead].toInt() and 0xC0 == 0x80) lead--
        if (lead >= start) {
            val b = bytes[lead].toInt() and 0xFF
            val need = when {
                b >= 0xF0 -> 4
                b >= 0xE0 -> 3
                b >= 0xC0 -> 2
                else -> 1
            }
            if (end - lead < need) end = lead
        }
    }
    return bytes.copyOfRange(start, end)
}
