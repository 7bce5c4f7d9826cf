/*
 * Checks how tables and slide decks from files become note text, and how a table copied as
 * Markdown turns back into CSV. Each test builds its input in memory or as a small zip written
 * into a temporary folder. It then reads the input through the document readers and compares the
 * sheets, rows or slides that come out. Robolectric runs the tests with a plain Application.
 */
package com.alrerix.android.documents

import android.app.Application
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Turning tables and slide decks into note text, and a table copy back into a file.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TableImportTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun delimitedTextKeepsQuotedCellsAndDropsBlankRows() {
        // The leading byte order mark is dropped, and quoted cells keep their commas, doubled
        // quotes and line break. The all-empty row ",," is dropped, and the quote inside 5"x stays
        // as written.
        val sheet = readDelimited("\uFEFFname,note\r\n\"Acme, Inc\",\"say \"\"hi\"\"\nthen go\"\r\n,,\nBeta,5\"x\n", ',', "t")
        assertEquals(
            listOf(listOf("name", "note"), listOf("Acme, Inc", "say \"hi\"\nthen go"), listOf("Beta", "5\"x")),
            sheet.rows,
        )
        assertFalse(sheet.truncated)
        // Past 256 columns the row is clipped and the sheet marked cut; whole keeps everything.
        val wide = (0..300).joinToString("\t")
        // The range 0..300 gives 301 tab-separated cells, which is more than the 256 kept.
        assertTrue(readDelimited(wide, '\t').truncated)
        assertEquals(301, readDelimited(wide, '\t', whole = true).rows.single().size)
    }

    @Test
    fun aTableBecomesMarkdownAndComesBackFromIt() {
        val rows = listOf(listOf("a|b", "c"), listOf("line\n two"), listOf("back\\slash", "x"))
        val markdown = tableMarkdown(rows)
        // The pipe and backslash are escaped, the line break becomes <br> and loses the space
        // after it, and the short second row is padded with an empty cell.
        assertEquals(
            "| a\\|b | c |\n| --- | --- |\n| line<br>two |  |\n| back\\\\slash | x |",
            markdown,
        )
        // The trip back is not exact: the row read back is "line\ntwo" plus the padding cell, not
        // the original "line\n two".
        assertEquals(
            listOf(listOf("a|b", "c"), listOf("line\ntwo", ""), listOf("back\\slash", "x")),
            markdownTableRows(markdown),
        )
        // Text that is not exactly a table gives no rows, so no CSV is offered.
        assertNull(markdownTableRows("| a |\nplain"))

        // Several sheets get headings; as text each row is one line of its non-blank cells.
        val two = listOf(TableSheet("One", listOf(listOf("h"), listOf("v"))), TableSheet("Two", listOf(listOf("x", "", "y"))))
        assertEquals("## One\n\n| h |\n| --- |\n| v |\n\n## Two\n\n| x |  | y |\n| --- | --- | --- |", sheetsMarkdown(two, true))
        // Without tables, the blank middle cell of the second sheet's row is skipped, so only x
        // and y are joined.
        assertEquals("## One\n\nh\n\nv\n\n## Two\n\nx · y", sheetsMarkdown(two, false))

        // The CSV copy quotes only what needs it.
        assertEquals("a,\"b,c\"\r\n\"say \"\"hi\"\"\",d\r\n", writeDelimited(listOf(listOf("a", "b,c"), listOf("say \"hi\"", "d")), ','))
    }

    @Test
    fun aWorkbookIsReadSheetBySheetWithSharedStrings() {
        // Shared string 1 is built from two runs, "Ac" and "me". The relationship target is an
        // absolute path, and sheet "Empty" points at r9, which has no relationship.
        val xlsx = zip(
            "xl/sharedStrings.xml" to "<sst><si><t>Name</t></si><si><r><t>Ac</t></r><r><t>me</t></r></si></sst>",
            "xl/_rels/workbook.xml.rels" to "<Relationships><Relationship Id=\"r1\" Target=\"/xl/worksheets/data.xml\"/></Relationships>",
            "xl/workbook.xml" to "<workbook><sheets><sheet name=\"Clients\" r:id=\"r1\"/><sheet name=\"Empty\" r:id=\"r9\"/></sheets></workbook>",
            "xl/worksheets/data.xml" to "<worksheet><sheetData>" +
                "<row><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"C1\"><v>3</v></c></row>" +
                "<row><c r=\"A2\" t=\"s\"><v>1</v></c><c r=\"B2\" t=\"b\"><v>1</v></c></row>" +
                "<row><c r=\"A3\"><v> </v></c></row>" +
                "</sheetData></worksheet>",
        )
        val sheets = readXlsx(xlsx)
        // The sheet with no part is left out; a gap between cells becomes an empty cell.
        assertEquals(listOf("Clients"), sheets.map { it.name })
        // The missing B1 gives an empty cell, the boolean 1 reads as TRUE, and row 3, holding only
        // a space, is dropped.
        assertEquals(listOf(listOf("Name", "", "3"), listOf("Acme", "TRUE")), sheets.single().rows)
        assertTrue(readXlsx(xlsx, maxRows = 1).single().truncated)
    }

    @Test
    fun slidesComeInOrderWithTheirFirstLineAsHeading() {
        // The entries are out of order, so the test shows that slides sort by their number (1, 2,
        // 10) and not by name.
        val pptx = zip(
            "ppt/slides/slide10.xml" to "<p:sld><a:p><a:t>Ten</a:t></a:p></p:sld>",
            "ppt/slides/slide2.xml" to "<p:sld><a:p><a:t>Two </a:t><a:t>title</a:t></a:p><a:p><a:t> </a:t></a:p><a:p><a:t>body</a:t></a:p></p:sld>",
            "ppt/slides/slide1.xml" to "<p:sld></p:sld>",
        )
        val deck = readPptx(pptx)
        // The empty slide stays as an empty list, the two runs join into "Two title", and the
        // blank paragraph is dropped.
        assertEquals(listOf(emptyList(), listOf("Two title", "body"), listOf("Ten")), deck.slides)
        assertFalse(deck.truncated)
        val markdown = slidesMarkdown(deck.slides)
        assertTrue(markdown.startsWith("## "))
        assertTrue(markdown.endsWith("## Two title\n\nbody\n\n## Ten"))
    }

    /**
     * The entries are written in the given order into a new file, which the TemporaryFolder rule
     * deletes after each test.
     */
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
