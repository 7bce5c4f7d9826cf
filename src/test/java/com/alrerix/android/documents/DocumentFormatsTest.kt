package com.alrerix.android.documents

import android.app.Application
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * How an imported document is recognised and inspected before it is opened or converted:
 * which reader a file gets, whether it is locked, and what a conversion would lose.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DocumentFormatsTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun theNameDecidesTheFormatAndTheMimeFillsIn() {
        assertEquals("docx", docExtension("Report.DOCX", "application/pdf"))
        // No usable extension in the name: the mime decides, parameters and case dropped.
        assertEquals("html", docExtension("page", "Text/HTML; charset=utf-8"))
        assertEquals("heic", docExtension("photo", "image/heic"))
        assertEquals("", docExtension("blob", "application/x-unknown"))

        assertEquals(DocKind.MEDIA, docType("memo.txt", "audio/mpeg").kind)
        assertEquals(DocKind.LOCAL_TEXT, docType("notes.md", null).kind)
        assertEquals(DocKind.TEXT, docType("letter.docx", null).kind)
        assertEquals(DocKind.PDF, docType("scan", "application/pdf").kind)
        assertEquals(DocKind.IMAGE, docType("x", "image/avif").kind)
        assertEquals(DocKind.TABLE, docType("data.tsv", null).kind)
        assertEquals(DocKind.SHEET, docType("book.xlsx", null).kind)
        assertEquals(DocKind.SLIDES, docType("deck.pptx", null).kind)
        assertEquals(DocKind.UNSUPPORTED, docType("old.doc", null).kind)

        // Media and unknown formats are never converted; text outside the full set is beta.
        assertFalse(docType("clip.mp4", null).convertible)
        assertFalse(docType("old.xls", null).convertible)
        assertTrue(docType("book.epub", null).convertible)
        assertTrue(docType("page.rtf", null).beta)
        assertFalse(docType("page.docx", null).beta)
    }

    @Test
    fun aPdfIsLockedOnlyByARealEncryptEntry() {
        val plain = pdf("%PDF-1.7\n1 0 obj << /Type /Catalog /EncryptMetadata false >> endobj\n%%EOF")
        assertFalse(pdfEncrypted(plain))
        // An /Encrypt entry that cannot be shown to open without a password counts as locked.
        val locked = pdf("%PDF-1.7\ntrailer << /Root 1 0 R /Encrypt 9 0 R >>\n%%EOF")
        assertTrue(pdfEncrypted(locked))
        assertTrue(inspectDocument(locked, docType("locked.pdf", null)).encrypted)
    }

    @Test
    fun aWordFileReportsWhatTheNoteWillNotKeep() {
        val docx = zip(
            "word/document.xml" to "<w:document><w:body><w:tbl/><w:tbl/><w:ins/></w:body></w:document>",
            "word/comments.xml" to "<w:comments/>",
            "word/media/image1.PNG" to "png",
            "word/media/chart.xml" to "<c/>",
            "word/vbaProject.bin" to "macro",
            "_xmlsignatures/sig1.xml" to "<s/>",
        )
        val found = inspectDocument(docx, docType("report.docx", null))
        assertEquals(DocInspection(images = 1, tables = 2, comments = true, trackedChanges = true, macros = true, signed = true), found)
        // The same findings become the sentences shown beside the imported note.
        assertEquals(4, losses(found).size)
        assertTrue(losses(DocInspection()).isEmpty())

        // An encrypted Office file is a compound file, not a zip.
        val cfb = folder.newFile("secret.docx").apply {
            writeBytes(byteArrayOf(0xD0.toByte(), 0xCF.toByte(), 0x11, 0xE0.toByte(), 0, 0, 0, 0))
        }
        assertTrue(inspectDocument(cfb, docType("secret.docx", null)).encrypted)
    }

    @Test
    fun aDoctypeInsideADocumentIsRefused() {
        val hostile = zip("word/document.xml" to "<!DOCTYPE x [<!ENTITY a \"b\">]><w:document/>")
        val error = assertThrows(UnsafeDocumentException::class.java) {
            inspectDocument(hostile, docType("hostile.docx", null))
        }
        assertEquals("doctype", error.message)
    }

    private fun pdf(text: String): File =
        folder.newFile().apply { writeBytes(text.toByteArray(Charsets.ISO_8859_1)) }

    private fun zip(vararg entries: Pair<String, String>): File {
        val file = folder.newFile()
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, body) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(body.toByteArray())
                out.closeEntry()
            }
        }
        return file
    }
}
