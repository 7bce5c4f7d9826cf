/*
 * Checks the export helpers on literal inputs: noteMarkdown brings a note body's editor HTML down
 * to Markdown, exportPayload turns a title and body into bytes plus a name, extension and MIME
 * type for each ExportFormat, and exportBaseName cleans a title into a file name. Payload tests
 * decode the bytes back to text, or for DOCX unzip the package into a map from part name to XML,
 * and compare against exact expected strings. The tests share no state; each builds its input from
 * transcriptNote or inline literals.
 */
package com.alrerix.android.ui

import android.app.Application
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * What an exported note holds: the note body's editor HTML brought down to Markdown, the
 * Markdown, plain-text, CSV and DOCX forms of a note, and the file names exports are saved under.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class ExportFormatsTest {
    /**
     * A body mixing plain Markdown with one transcription section holding one speaker turn; the
     * section's label becomes a bold line, the turn's data-name and data-time become a bold
     * speaker followed by the time in parentheses, and the escaped ampersand comes out as a plain
     * one.
     */
    private val transcriptNote = """
        Intro **bold**

        <section class="wa-transcription-block" data-alrerix-block="transcription" data-source="mic" data-label="Meeting · 1:05" data-block-id="tx-1">

        <div class="wa-turn" data-alrerix-block="turn" data-speaker="A" data-name="Ana" data-time="0:05" data-ord="1">

        Hello &amp; welcome

        </div>

        </section>
    """.trimIndent()

    /**
     * Export bytes are decoded as UTF-8, so the middle dot in the block label compares as a single
     * character.
     */
    private fun text(payload: ExportPayload) = payload.bytes.toString(Charsets.UTF_8)

    /**
     * Reads each entry of a zip archive into a map keyed by entry name; the linked map keeps
     * archive order.
     */
    private fun unzip(bytes: ByteArray): Map<String, String> {
        val entries = linkedMapOf<String, String>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            while (true) {
                // nextEntry gives null after the last entry, which ends the loop.
                val entry = zip.nextEntry ?: break
                // ZipInputStream stops each read at the end of the current entry, so readBytes
                // returns only this part's content.
                entries[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
            }
        }
        return entries
    }

    @Test
    fun noteBodiesLoseTheirEditorHtmlButKeepSpeakersAndPlainMarkdownStaysAsItIs() {
        assertEquals(
            "Intro **bold**\n\n**Meeting · 1:05**\n\n**Ana** (0:05): Hello & welcome",
            noteMarkdown(transcriptNote),
        )
        // Without a tag, "<" is text and the body is returned untouched.
        assertEquals("x < y and **z**\n\n- item", noteMarkdown("x < y and **z**\n\n- item"))
        // Inline HTML is converted as well: an anchor becomes a Markdown link and each list item a
        // dash line, with no blank line between the text and the list.
        assertEquals(
            "A [site](https://a.io)\n- one\n- two",
            noteMarkdown("A <a href=\"https://a.io\">site</a><ul><li>one</li><li>two</li></ul>"),
        )
    }

    @Test
    fun markdownExportPutsTheTitleFirstAndIsNamedAfterIt() {
        val payload = exportPayload("Weekly", transcriptNote, ExportFormat.MD)
        // The Markdown payload is the title as a level-one heading, a blank line, the converted
        // body and one trailing newline; the name is the bare title and the extension has no dot.
        assertEquals("# Weekly\n\nIntro **bold**\n\n**Meeting · 1:05**\n\n**Ana** (0:05): Hello & welcome\n", text(payload))
        assertEquals("Weekly", payload.name)
        assertEquals("md", payload.extension)
        assertEquals("text/markdown", payload.mime)
    }

    @Test
    fun textExportDropsTheMarkdownMarksButKeepsListMarkersAndLinkAddresses() {
        val payload = exportPayload("Weekly", "## Plan\n- first **step**\n1. second\n\nSee [docs](https://x.io)", ExportFormat.TXT)
        // Heading hashes and bold marks are dropped, dash bullets become bullet characters,
        // numbered items keep their numbers, and a link becomes its text followed by its address
        // in parentheses.
        assertEquals("Weekly\n\nPlan\n• first step\n1. second\n\nSee docs (https://x.io)\n", text(payload))
    }

    @Test
    fun csvExportTakesTheFirstTableAndRefusesANoteWithout() {
        val note = "Prices\n\n| Item | Cost |\n| --- | --- |\n| Tea, green | 3 |\n\nEnd"
        // Rows end in CRLF, the table's separator row is dropped, and only the cell holding a
        // comma is wrapped in quotes; the text before and after the table is not exported.
        assertEquals("Item,Cost\r\n\"Tea, green\",3\r\n", text(exportPayload("Prices", note, ExportFormat.CSV)))
        // A body with no Markdown table makes exportPayload throw, and runCatching captures the
        // exception for the check below.
        val refused = runCatching { exportPayload("Plain", "no table here", ExportFormat.CSV) }
        assertTrue(refused.exceptionOrNull() is IllegalArgumentException)
        // A table makes the text export request offer CSV; a plain text does not.
        assertTrue(ExportFormat.CSV in textExportRequest("Export", "Prices", note).formats)
        assertEquals(documentFormats, textExportRequest("Export", "Plain", "no table here").formats)
    }

    @Test
    fun docxExportIsAnOfficePackageWithStyledWellFormedParagraphs() {
        // The ampersand in the title shows up escaped as &amp; in word/document.xml, which the
        // assertions below rely on.
        val payload = exportPayload("Plan & goals", "## Steps\n- **Call** Ana\n\n> Quote", ExportFormat.DOCX)
        assertEquals("docx", payload.extension)
        // The .docx bytes are a zip package; all five listed parts must be present.
        val parts = unzip(payload.bytes)
        assertTrue(
            parts.keys.containsAll(
                listOf("[Content_Types].xml", "_rels/.rels", "word/_rels/document.xml.rels", "word/styles.xml", "word/document.xml"),
            ),
        )
        val document = parts.getValue("word/document.xml")
        // Every part parses as XML, so Word opens the file.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        parts.values.forEach { factory.newDocumentBuilder().parse(ByteArrayInputStream(it.toByteArray())) }
        // The title is its own paragraph with the Title style and one run whose space is
        // preserved; a level-two heading takes the Heading2 style, which styles.xml must define.
        assertTrue(document.contains("<w:pStyle w:val=\"Title\"/></w:pPr><w:r><w:t xml:space=\"preserve\">Plan &amp; goals</w:t>"))
        assertTrue(document.contains("<w:pStyle w:val=\"Heading2\"/></w:pPr><w:r><w:t xml:space=\"preserve\">Steps</w:t>"))
        // Bold text becomes a run with a bold run property instead of keeping its asterisks.
        assertTrue(document.contains("<w:r><w:rPr><w:b/></w:rPr><w:t xml:space=\"preserve\">Call</w:t></w:r>"))
        assertTrue(document.contains("<w:pStyle w:val=\"Quote\"/>"))
        assertTrue(parts.getValue("word/styles.xml").contains("w:styleId=\"Heading2\""))
        assertFalse(document.contains("**"))
    }

    @Test
    fun exportFileNamesAreSafeShortAndNeverEmpty() {
        // Colon, slash and question mark each become an underscore while the space stays; leading
        // and trailing dots and spaces are trimmed; a run of spaces, newline and tab collapses to
        // one space; an all-blank title falls back to "export"; a 100-character title is cut to
        // 80.
        assertEquals("Q3_ plan_final_", exportBaseName("Q3: plan/final?"))
        assertEquals("hidden", exportBaseName("  ...hidden.. "))
        assertEquals("two words", exportBaseName("two \n\t words"))
        assertEquals("export", exportBaseName("   "))
        assertEquals(80, exportBaseName("a".repeat(100)).length)
    }
}
