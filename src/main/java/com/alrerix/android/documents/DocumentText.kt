/*
 * Detects a text file's encoding from its leading bytes, writes edited text back in that same
 * encoding and line-ending style, and builds a document's copy request. encodeLike returns null
 * whenever textEncoding does, so text from an unrecognised file can't be written back.
 */
package com.alrerix.android.documents

import com.alrerix.android.ui.ExportFormat
import com.alrerix.android.ui.ExportPayload
import com.alrerix.android.ui.ExportRequest
import com.alrerix.android.ui.documentFormats
import com.alrerix.android.ui.exportPayload
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * The size check stops a short array, such as EF BB, from matching a longer mark or indexing past
 * its end.
 */
private fun ByteArray.textEncodingStarts(vararg values: Int): Boolean =
    size >= values.size && values.indices.all { this[it] == values[it].toByte() }

/**
 * Detects the encoding from a BOM, or plain UTF-8 when the bytes decode cleanly.
 * Returns null for anything else.
 */
fun textEncoding(bytes: ByteArray): TextEncoding? {
    // BOMs are tested before the UTF-8 check, so a file with a mark is not validated any further.
    if (bytes.textEncodingStarts(0xEF, 0xBB, 0xBF)) return TextEncoding.UTF8_BOM
    if (bytes.textEncodingStarts(0xFF, 0xFE)) return TextEncoding.UTF16LE
    if (bytes.textEncodingStarts(0xFE, 0xFF)) return TextEncoding.UTF16BE
    return try {
        // A strict decoder throws on bad bytes instead of substituting characters; an empty array
        // decodes cleanly and counts as UTF8.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
        TextEncoding.UTF8
    } catch (_: CharacterCodingException) {
        null
    }
}

/**
 * Re-encodes edited text back into the file's original encoding. A file with
 * only \n line endings gets \n, a file with only \r\n line endings gets \r\n,
 * and a file with mixed line endings keeps the text as given.
 */
fun encodeLike(original: ByteArray, text: String): ByteArray? {
    val encoding = textEncoding(original) ?: return null
    val source = decodeSharedText(original)
    // A source with no \r\n, even one with no line breaks at all, gets \n. Mixed means a \n
    // without a preceding \r, as in "a\r\nb\nc". The last branch collapses \r\n first so existing
    // pairs don't become \r\r\n.
    val localized = when {
        "\r\n" !in source -> text.replace("\r\n", "\n")
        // mixed line endings: leave the text as it is.
        Regex("(?<!\r)\n").containsMatchIn(source) -> text
        else -> text.replace("\r\n", "\n").replace("\n", "\r\n")
    }
    // The UTF-16 charsets write no BOM, so each mark is prepended by hand.
    return when (encoding) {
        TextEncoding.UTF8 -> localized.toByteArray(Charsets.UTF_8)
        TextEncoding.UTF8_BOM ->
            byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + localized.toByteArray(Charsets.UTF_8)
        TextEncoding.UTF16LE ->
            byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + localized.toByteArray(Charsets.UTF_16LE)
        TextEncoding.UTF16BE ->
            byteArrayOf(0xFE.toByte(), 0xFF.toByte()) + localized.toByteArray(Charsets.UTF_16BE)
    }
}

/**
 * Offers the document formats for copying, plus CSV when the markdown holds a table.
 */
fun documentCopyRequest(
    heading: String,
    title: String,
    markdown: String,
): ExportRequest {
    val rows = markdownTableRows(markdown)
    val formats = documentFormats + listOfNotNull(
        ExportFormat.CSV.takeIf { rows != null },
    )
    return ExportRequest(
        heading,
        title,
        formats,
    ) { format, done ->
        done(runCatching {
            // CSV is offered only when rows is non-null, so requireNotNull holds for formats from
            // this list; runCatching hands any thrown failure to done.
            if (format == ExportFormat.CSV)
                ExportPayload(
                    writeDelimited(requireNotNull(rows), ',').toByteArray(Charsets.UTF_8),
                    "csv",
                    format.mime,
                )
            else exportPayload(title, markdown, format, asAttachment = false)
        })
    }
}
