/*
 * Classifies a file by its extension, falling back to its mime, into a DocKind with an icon name,
 * supplies the reasons shown for formats that cannot be opened, and inspects documents for
 * encryption and content features. docType gets the extension from docExtension and then tests the
 * extension sets in a fixed order, so the first matching set wins. inspectDocument reads the
 * file's first bytes and sends PDFs to pdfEncrypted, which scans sampled bytes for an /Encrypt
 * entry. It flags password-protected OOXML by its container signature and opens ZIP-based files
 * through SafeArchive under guardXml to count tables, images, comments, tracked changes, macros
 * and signatures.
 */
package com.alrerix.android.documents

import android.util.Log

import com.alrerix.android.flows.tr

import java.io.File
import java.io.RandomAccessFile

/** Text extensions opened locally. */
private val LOCAL_TEXT = setOf("md", "markdown", "txt", "text")

/** Extensions listed as fully supported text documents. */
val FULL_SUPPORT_TEXT = setOf(
    "md", "markdown", "txt", "text",
    "html", "htm", "doc", "dot", "docx", "dotx", "wps", "wpt",
    "odt", "ott", "epub", "pages", "pdf",
)

/** Text formats converted by the service. */
private val SERVICE_TEXT = setOf(
    "docx", "dotx", "docm", "dotm", "odt", "ott", "fodt", "rtf",
    "epub",
    "html", "htm", "xhtml",
)

/**
 * docType also accepts any image/ mime, so this set decides only when the mime is missing or names
 * another type.
 */
private val IMAGES = setOf("png", "jpg", "jpeg", "webp", "gif", "bmp", "heic", "heif", "tif", "tiff")
/**
 * Media is tested first in docType, so these extensions and any audio/ or video/ mime are classed
 * MEDIA before any text or image check.
 */
private val MEDIA = setOf("mp3", "wav", "m4a", "aac", "ogg", "flac", "opus", "webm", "mp4", "mov", "mkv", "avi", "wmv", "m4v", "3gp")

/**
 * Keys are lowercase mimes without parameters, matching how docExtension normalises the mime
 * before lookup; several mimes can map to one extension.
 */
private val MIME_EXT = mapOf(
    "application/pdf" to "pdf",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document" to "docx",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.template" to "dotx",
    "application/vnd.ms-word.document.macroenabled.12" to "docm",
    "application/vnd.oasis.opendocument.text" to "odt",
    "application/rtf" to "rtf",
    "text/rtf" to "rtf",
    "application/epub+zip" to "epub",
    "text/html" to "html",
    "text/markdown" to "md",
    "text/x-markdown" to "md",
    "text/plain" to "txt",
    "text/csv" to "csv",
    "text/comma-separated-values" to "csv",
    "text/tab-separated-values" to "tsv",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation" to "pptx",
    "application/msword" to "doc",
    "application/vnd.ms-excel" to "xls",
    "application/vnd.ms-powerpoint" to "ppt",
)

/** Lowercase extension derived from the name, falling back to the mime. */
fun docExtension(name: String, mime: String?): String {
    // The empty default yields "" for a name without a dot, which then defers to the mime.
    val fromName = name.substringAfterLast('.', "").lowercase()
    // The name wins when it yields a short extension without a slash; example: report.DOCX gives
    // docx, while a name with no dot or with a suffix longer than 8 characters falls back to the
    // mime.
    if (fromName.isNotBlank() && fromName.length <= 8 && '/' !in fromName) return fromName
    // Case and parameters are dropped; example: "Text/HTML; charset=utf-8" becomes text/html,
    // which maps to html.
    val m = mime?.lowercase()?.substringBefore(';')?.trim().orEmpty()
    // An unmapped image mime yields its subtype, so image/heic gives heic; anything else gives an
    // empty extension.
    return MIME_EXT[m] ?: (if (m.startsWith("image/")) m.substringAfter('/') else "")
}

/** Buckets a file by extension and mime into a kind and an icon. */
fun docType(name: String, mime: String?): DocType {
    val ext = docExtension(name, mime)
    // Only the startsWith checks below use this, so its parameters are left in place.
    val m = mime?.lowercase().orEmpty()
    return when {
        ext in MEDIA || m.startsWith("audio/") || m.startsWith("video/") ->
            DocType(ext, DocKind.MEDIA, "graphic_eq")
        // The icon comes from formatVisual when it returns one, else from a per-kind default.
        ext in LOCAL_TEXT -> DocType(ext, DocKind.LOCAL_TEXT, formatVisual(ext)?.icon ?: "article")
        ext in SERVICE_TEXT -> DocType(ext, DocKind.TEXT, formatVisual(ext)?.icon ?: "description")
        ext == "pdf" -> DocType(ext, DocKind.PDF, "picture_as_pdf")
        // An image mime catches extensions outside IMAGES; example: a nameless file with mime
        // image/avif gets ext avif and kind IMAGE.
        ext in IMAGES || m.startsWith("image/") -> DocType(ext, DocKind.IMAGE, "image")
        ext in setOf("csv", "tsv") -> DocType(ext, DocKind.TABLE, "table_view")
        ext == "xlsx" -> DocType(ext, DocKind.SHEET, "table_view")
        // Anything unmatched after these checks, such as doc, xls or ppt from MIME_EXT, is
        // UNSUPPORTED.
        ext == "pptx" -> DocType(ext, DocKind.SLIDES, "slideshow")
        else -> DocType(ext, DocKind.UNSUPPORTED, "draft")
    }
}

/** Reason shown for a file that cannot be opened here. */
fun unsupportedReason(type: DocType): String = when (type.kind) {
    // Only MEDIA has its own reason; every other kind shares the desktop message.
    DocKind.MEDIA -> tr(
        "El audio y el video se transcriben desde Capturar.",
        "Audio and video are transcribed from Capture.",
    )
    else -> tr(
        "Este formato se abre desde la app de escritorio.",
        "This format opens from the desktop app.",
    )
}

/** Says where the setting for more text formats lives. */
fun betaReason(): String = tr(
    "Actívalo en Configuración, General, Más formatos de texto. Mientras tanto se convierte en nota.",
    "Turn it on in Settings, General, More text formats. Meanwhile it converts into a note.",
)

/** Reason shown for a format edited in its original form only on desktop. */
fun desktopOnlyReason(): String = tr(
    "Se edita en su formato original desde la app de escritorio.",
    "It is edited in its original format from the desktop app.",
)

/** Whether a PDF asks for a password. Reads the whole file up to 128 KiB,
 *  else only its first and last 64 KiB. */
fun pdfEncrypted(file: File): Boolean {
    // A larger file's two chunks are joined by a newline so text from the first and last 64 KiB
    // cannot combine into one match across the seam; the file is closed before the sample is
    // scanned.
    val sample = RandomAccessFile(file, "r").use { raf ->
        val length = raf.length()
        if (length <= 128 * 1024) readChunk(raf, 0L, length)
        else readChunk(raf, 0L, 64 * 1024) + "\n" + readChunk(raf, length - 64 * 1024, 64 * 1024)
    }
    // The lookahead skips longer names that begin with Encrypt, such as /EncryptMetadata; the last
    // match is used, and offset points just past it within the sample, not within the file, while
    // no match at all means not encrypted.
    val offset = Regex("""/Encrypt(?![A-Za-z])""").findAll(sample).lastOrNull()
        ?.range?.last?.plus(1) ?: return false
    return try {
        // The file counts as encrypted unless PdfSecurity, given the whole sample and the offset,
        // reports that it opens without a password.
        !PdfSecurity(sample).opensWithoutPassword(offset)
    } catch (_: Exception) {
        // A file that cannot be ruled out counts as encrypted.
        true
    }
}

/**
 * ISO-8859-1 maps each byte to exactly one char, so binary content survives and string offsets
 * equal byte offsets in the sample.
 */
private fun readChunk(file: RandomAccessFile, offset: Long, size: Long): String {
    // size is converted to Int; the callers pass at most 128 KiB.
    val bytes = ByteArray(size.toInt())
    file.seek(offset)
    // readFully fails if fewer than size bytes remain, but both callers' ranges lie inside the
    // file.
    file.readFully(bytes)
    return String(bytes, Charsets.ISO_8859_1)
}

fun inspectDocument(file: File, type: DocType): DocInspection {
    val header = ByteArray(8)
    // Header bytes not filled by a short read stay zero, so they match neither signature below.
    file.inputStream().use { it.read(header) }
    // PDFs are decided by pdfEncrypted alone and never reach the ZIP inspection.
    if (type.kind == DocKind.PDF) return DocInspection(encrypted = pdfEncrypted(file))
    // An encrypted OOXML file is stored as a CFBF container holding the
    // encrypted package, so detect it by the container signature.
    if (type.ext in setOf("docx", "dotx", "docm", "dotm", "xlsx", "pptx")) {
        val cfb = byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte())
        // Only the first four bytes of the header are compared with the signature.
        if (header.take(4) == cfb.toList()) return DocInspection(encrypted = true)
    }
    // ZIP-based documents are inspected under guardXml: an unsafe document
    // propagates, any other failure yields an empty inspection.
    if (header[0] == 'P'.code.toByte() && header[1] == 'K'.code.toByte()) {
        return try {
            guardXml {
                SafeArchive(file).use { archive ->
                    val names = archive.names
                    var tables = 0
                    var trackedChanges = false
                    var annotations = false
                    // Only the first of the Word body or the ODF content part that exists is
                    // scanned; an archive with neither, such as EPUB, reports no tables, tracked
                    // changes or annotations.
                    val entry = listOf("word/document.xml", "content.xml").firstOrNull { archive.has(it) }
                    if (entry != null) {
                        // The callback updates the local counters, adding one table for every
                        // table tag it reports.
                        archive.tags(entry) { p ->
                            when (p.name) {
                                "text:tracked-changes", "w:del", "w:ins" -> trackedChanges = true
                                "table:table", "w:tbl" -> tables++
                                "office:annotation" -> annotations = true
                            }
                        }
                    }
                    // Matching is case-insensitive over entries in the listed media folders with
                    // an image extension; example: word/media/image1.PNG counts,
                    // word/media/chart.xml does not.
                    val images = names.count {
                        Regex("(?i)^(word/media|Pictures|OEBPS/images|OEBPS/Images|images)/.+\\.(png|jpe?g|gif|bmp|webp|svg|emf|wmf|tiff?)\$")
                            .matches(it)
                    }
                    val comments = names.contains("word/comments.xml") || annotations
                    // Macros are inferred from a vbaProject.bin entry anywhere or any entry under
                    // Basic/.
                    val macros = names.any { it.endsWith("vbaProject.bin") || it.startsWith("Basic/") }
                    val signed = names.any {
                        it.startsWith("_xmlsignatures/") || it == "META-INF/documentsignatures.xml"
                    }
                    // Arguments are positional and must follow DocInspection's constructor order.
                    DocInspection(images, tables, comments, trackedChanges, macros, signed)
                }
            }
        } catch (e: UnsafeDocumentException) {
            // Caught before the general Exception so an unsafe document is not turned into an
            // empty inspection.
            throw e
        } catch (e: Exception) {
            Log.e("Documents", "Cannot inspect the document", e)
            // Any other failure is logged and yields the default inspection, the same result as a
            // non-ZIP file.
            DocInspection()
        }
    }
    // Files that are neither PDF, flagged OOXML nor ZIP get the default inspection.
    return DocInspection()
}
