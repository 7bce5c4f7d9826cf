package com.alrerix.android.documents

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Saving an edited text document back over the original: the file keeps its encoding, its
 * byte order mark and its line breaks, and a file that is not text is never written.
 */
class DocumentTextTest {
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun theEncodingComesFromTheMarkOrFromCleanUtf8() {
        assertEquals(TextEncoding.UTF8_BOM, textEncoding(bytes(0xEF, 0xBB, 0xBF, 'a'.code)))
        assertEquals(TextEncoding.UTF16LE, textEncoding(bytes(0xFF, 0xFE, 'a'.code, 0)))
        assertEquals(TextEncoding.UTF16BE, textEncoding(bytes(0xFE, 0xFF, 0, 'a'.code)))
        assertEquals(TextEncoding.UTF8, textEncoding("café".toByteArray(Charsets.UTF_8)))
        // A Latin-1 byte that is not valid UTF-8, or a mark cut short, is not a known text file.
        assertNull(textEncoding(bytes('c'.code, 0xE9)))
        assertNull(textEncoding(bytes(0xEF, 0xBB)))
    }

    @Test
    fun anEditIsWrittenInTheFilesOwnEncodingAndLineBreaks() {
        // Windows line breaks stay Windows line breaks, whatever the editor sends.
        val crlf = "one\r\ntwo\r\n".toByteArray(Charsets.UTF_8)
        assertEquals("uno\r\ndos\r\ntres", String(encodeLike(crlf, "uno\ndos\r\ntres")!!, Charsets.UTF_8))
        // Unix files, and files with no break at all, get \n.
        val lf = "one\ntwo".toByteArray(Charsets.UTF_8)
        assertEquals("a\nb", String(encodeLike(lf, "a\r\nb")!!, Charsets.UTF_8))
        // Mixed files are left as the editor wrote them.
        val mixed = "a\r\nb\nc".toByteArray(Charsets.UTF_8)
        assertEquals("x\r\ny\nz", String(encodeLike(mixed, "x\r\ny\nz")!!, Charsets.UTF_8))

        // The byte order mark is written again in front of the text.
        val bom = bytes(0xEF, 0xBB, 0xBF) + "old".toByteArray(Charsets.UTF_8)
        assertArrayEquals(bytes(0xEF, 0xBB, 0xBF) + "new".toByteArray(Charsets.UTF_8), encodeLike(bom, "new"))
        val utf16 = bytes(0xFF, 0xFE) + "old".toByteArray(Charsets.UTF_16LE)
        assertArrayEquals(bytes(0xFF, 0xFE) + "né".toByteArray(Charsets.UTF_16LE), encodeLike(utf16, "né"))

        // Bytes of unknown encoding are never overwritten.
        assertNull(encodeLike(bytes('c'.code, 0xE9), "café"))
    }
}
