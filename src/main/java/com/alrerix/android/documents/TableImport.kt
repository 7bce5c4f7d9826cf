/*
 * Converts spreadsheets and slide decks into rows of strings and turns rows back into text. It has
 * a quote-aware delimited-text parser, streaming XML readers for XLSX worksheets and PPTX slide
 * text, and writers that produce Markdown tables or delimited text. The XLSX reader loads shared
 * strings first and then maps workbook relationship ids to worksheet paths. Only after that does
 * it walk each worksheet, so cells of type "s" can look up the finished list. The readers cap
 * rows, columns, strings and text, and they either mark the result truncated or throw
 * UnsafeDocumentException. markdownTableRows reads tableMarkdown output back by undoing its pipe
 * and backslash escapes and its <br> breaks.
 */
package com.alrerix.android.documents

import com.alrerix.android.flows.tr
import org.xmlpull.v1.XmlPullParser
import java.io.File

/**
 * Returns only the rows, with the default 5000-row and 256-column clipping applied because whole
 * is false.
 */
fun parseDelimited(text: String, separator: Char): List<List<String>> =
    readDelimited(text, separator).rows

fun readDelimited(
    text: String,
    separator: Char,
    name: String = "",
    whole: Boolean = false,
): TableSheet {
    // Strips a leading byte order mark so it does not end up in the first cell.
    val source = text.removePrefix("\uFEFF")
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    var value = StringBuilder()
    // While quoted is true, separators and line breaks are kept as cell text.
    var quoted = false
    var index = 0
    while (index < source.length) {
        val char = source[index]
        // Inside quotes, a doubled quote is one literal quote, and the second quote is skipped, so
        // "a""b" yields a"b.
        if (quoted && char == '"' && source.getOrNull(index + 1) == '"') {
            value.append('"')
            index += 1
        } else if (char == '"' && (quoted || value.isEmpty())) {
            // A quote toggles quoting only when it closes a quoted section or starts a cell; a
            // quote in the middle of an unquoted cell, as in 5"x, is kept literally.
            quoted = !quoted
        } else if (quoted) {
            value.append(char)
        } else if (char == separator) {
            row.add(value.toString())
            value = StringBuilder()
        } else if (char == '\n' || char == '\r') {
            // A CRLF pair counts as one line break, and a lone CR also ends a row.
            if (char == '\r' && source.getOrNull(index + 1) == '\n') index += 1
            row.add(value.toString())
            value = StringBuilder()
            rows.add(row)
            row = mutableListOf()
        } else {
            value.append(char)
        }
        index += 1
    }
    // Flushes the last row when the text has no trailing line break; after a trailing newline both
    // are empty, so no extra row is added.
    if (value.isNotEmpty() || row.isNotEmpty()) {
        row.add(value.toString())
        rows.add(row)
    }
    // Rows whose cells are all blank are dropped before the caps apply, so they never count toward
    // the 5000-row limit.
    val parsed = rows.filterNot { cells -> cells.all { it.isBlank() } }
    if (whole) return TableSheet(name, parsed)
    val clipped = parsed.take(TableLimits.ROWS).map { cells ->
        cells.take(TableLimits.COLUMNS)
    }
    // Truncation is flagged when any row or column was cut, so 5001 non-blank rows keep 5000 and
    // set the flag.
    return TableSheet(name, clipped, parsed.size > TableLimits.ROWS || parsed.any { it.size > TableLimits.COLUMNS })
}

// Zero-based column of a cell reference such as "B7" or "AA12".
fun columnIndex(reference: String): Int {
    // Only the leading letters matter; the row digits are ignored.
    val column = reference.takeWhile { it.isLetter() }
    // Letters are read in bijective base 26 with A=1 and then shifted to zero-based, so "AA" gives
    // 1*26+1=27, minus 1 is 26. A reference with no letters returns -1.
    return column.fold(0) { sum, char -> sum * 26 + (char.uppercaseChar() - 'A' + 1) } - 1
}

/**
 * Reads each worksheet in workbook order, keeps at most maxRows rows and 256 columns per sheet,
 * and drops sheets that end up with no rows.
 */
fun readXlsx(file: File, maxRows: Int = TableLimits.ROWS): List<TableSheet> = guardXml {
    SafeArchive(file).use { archive ->
        val shared = mutableListOf<String>()
        // When the shared strings part is absent, the list stays empty and every "s" cell resolves
        // to an empty string.
        archive.open("xl/sharedStrings.xml")?.use { input ->
            val parser = safeParser(input)
            var text = StringBuilder()
            var readingText = false
            // Running character total across all entries, capped at 20,000,000 alongside the
            // 500,000-entry cap.
            var readExpandedText = 0L
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "si" -> text = StringBuilder()
                        "t" -> readingText = true
                    }
                    // Only text inside t elements is collected, so an si with several runs joins
                    // their text in order.
                    XmlPullParser.TEXT -> if (readingText) text.append(parser.text)
                    XmlPullParser.END_TAG -> when (parser.name) {
                        "t" -> readingText = false
                        "si" -> {
                            if (shared.size >= TableLimits.SHARED_STRINGS) throw UnsafeDocumentException("too_many_strings")
                            readExpandedText += text.length
                            if (readExpandedText > TableLimits.TEXT_CHARS) throw UnsafeDocumentException("too_much_text")
                            // The entry's position in shared is the index that "s" cells refer to.
                            shared += text.toString()
                        }
                    }
                }
            }
        }
        // Maps relationship ids to targets relative to xl/, so "/xl/worksheets/sheet1.xml" becomes
        // "worksheets/sheet1.xml".
        val relTargets = linkedMapOf<String, String>()
        archive.tags("xl/_rels/workbook.xml.rels") { parser ->
            if (parser.name == "Relationship") {
                val id = parser.getAttributeValue(null, "Id").orEmpty()
                val target = parser.getAttributeValue(null, "Target").orEmpty()
                relTargets[id] = target.removePrefix("/xl/").removePrefix("/")
            }
        }
        val order = mutableListOf<Pair<String, String>>()
        archive.tags("xl/workbook.xml") { parser ->
            if (parser.name == "sheet") {
                val relId = parser.getAttributeValue(null, "r:id")
                // A sheet with no matching relationship falls back to worksheets/sheetN.xml, where
                // N is its one-based position in workbook order.
                val target = relTargets[relId] ?: "worksheets/sheet${order.size + 1}.xml"
                // Strips any existing xl/ before adding it, so "xl/worksheets/a.xml" and
                // "worksheets/a.xml" both give "xl/worksheets/a.xml".
                order += parser.getAttributeValue(null, "name").orEmpty() to "xl/${target.removePrefix("xl/")}"
            }
        }
        // Sheets whose part cannot be opened are skipped by mapNotNull.
        order.mapNotNull { (name, path) ->
            archive.open(path)?.use { input ->
                val parser = safeParser(input)
                val rows = mutableListOf<List<String>>()
                // Cells are keyed by column and sorted. At row end, a row with any non-blank value
                // is rebuilt from column 0 to its last key with empty gaps, so cells at A and C
                // give three values.
                var row = sortedMapOf<Int, String>()
                var value = StringBuilder()
                var type = ""
                var nextColumn = 0
                var collecting = false
                var truncated = false
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    when (parser.eventType) {
                        XmlPullParser.START_TAG -> when (parser.name) {
                            "row" -> {
                                // Once maxRows rows are kept, the next row start marks truncation
                                // and break leaves the loop, so the rest of the sheet is never
                                // read.
                                if (rows.size >= maxRows) {
                                    truncated = true
                                    break
                                }
                                row = sortedMapOf()
                            }
                            "c" -> {
                                // A cell without an r attribute goes right after the row's highest
                                // column so far, or at column 0 in an empty row.
                                nextColumn = parser.getAttributeValue(null, "r")?.let(::columnIndex)
                                    ?: if (row.isEmpty()) 0 else row.lastKey() + 1
                                // Columns must lie in 0 to 16383; a reference with no letters
                                // yields -1 and is rejected here.
                                if (nextColumn !in 0..<16_384) throw UnsafeDocumentException("bad_cell_reference")
                                type = parser.getAttributeValue(null, "t").orEmpty()
                                value = StringBuilder()
                            }
                            "t", "v" -> collecting = true
                        }
                        // Appending stops once the value reaches 32,768 characters, though the
                        // last chunk added may go past it.
                        XmlPullParser.TEXT -> if (collecting && value.length < 32_768) value.append(parser.text)
                        XmlPullParser.END_TAG -> when (parser.name) {
                            "t", "v" -> collecting = false
                            "c" -> {
                                // Columns 256 and beyond are dropped and mark the sheet truncated.
                                if (nextColumn >= TableLimits.COLUMNS) {
                                    truncated = true
                                } else {
                                    // An "s" value indexes shared strings and falls back to empty
                                    // when the index is non-numeric or out of range; "b" maps 1 to
                                    // TRUE and anything else to FALSE.
                                    row[nextColumn] = when (type) {
                                        "s" -> value.toString().trim().toIntOrNull()
                                            ?.takeIf { it in shared.indices }
                                            ?.let(shared::get).orEmpty()
                                        "b" -> if (value.toString() == "1") "TRUE" else "FALSE"
                                        else -> value.toString()
                                    }
                                }
                            }
                            "row" -> if (row.values.any { it.isNotBlank() }) rows += (0..row.lastKey()).map { row[it].orEmpty() }
                        }
                    }
                }
                TableSheet(name, rows, truncated)
            }
        }.filter { it.rows.isNotEmpty() }
    }
}

/**
 * Collects paragraph text from each slide, keeping at most 500 slides and 2,000,000 characters in
 * total.
 */
fun readPptx(file: File): Slides = guardXml {
    SafeArchive(file).use { archive ->
        val slides = archive.names
            .mapNotNull { path ->
                Regex("""ppt/slides/slide(\d+)\.xml""").matchEntire(path)
                    ?.groupValues?.get(1)?.toInt()?.to(path)
            }
            .sortedBy { it.first }
        // Slides are ordered by their numeric suffix, so slide10 follows slide9 rather than
        // slide1.
        var truncated = slides.size > TableLimits.SLIDES
        // A character budget shared across all slides.
        var remaining = TableLimits.SLIDE_CHARS
        val result = slides.take(TableLimits.SLIDES).map { (_, path) ->
            val lines = mutableListOf<String>()
            // After the budget runs out, each later slide yields an empty list, so result still
            // has one entry per kept slide.
            if (remaining <= 0) return@map lines.also { truncated = true }
            archive.open(path)?.use { input ->
                val parser = safeParser(input)
                var text = StringBuilder()
                var readingText = false
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    when (parser.eventType) {
                        XmlPullParser.START_TAG -> if (parser.name == "a:t") readingText = true
                        // All a:t runs within one a:p are joined into a single line.
                        XmlPullParser.TEXT -> if (readingText) text.append(parser.text)
                        XmlPullParser.END_TAG -> when (parser.name) {
                            "a:t" -> readingText = false
                            "a:p" -> {
                                // Blank paragraphs are skipped. A line longer than the remaining
                                // budget is dropped whole and marks truncation, but shorter later
                                // lines may still fit.
                                text.toString().trim().takeIf(String::isNotEmpty)?.let { line ->
                                    if (line.length <= remaining) {
                                        lines += line
                                        remaining -= line.length
                                    } else truncated = true
                                }
                                text = StringBuilder()
                            }
                        }
                    }
                }
            }
            lines
        }
        Slides(result, truncated)
    }
}

/**
 * Escapes backslashes before pipes so the added pipe escapes are not doubled, then turns line
 * breaks and their surrounding whitespace into <br>; "a|b\n c" becomes "a\|b<br>c".
 */
private fun cell(value: String) = value
    .replace("\\", "\\\\")
    .replace("|", "\\|")
    .replace("\\s*\\n\\s*".toRegex(), "<br>")
    .trim()

fun tableMarkdown(rows: List<List<String>>): String {
    if (rows.isEmpty()) return ""
    // Every line is padded to the widest row, so short rows get empty cells.
    val width = rows.maxOf { it.size }
    fun line(row: List<String>) = "| " + (0 until width).joinToString(" | ") {
        cell(row.getOrElse(it) { "" })
    } + " |"
    // The first row is the header, followed by a separator with one "---" cell per column; width 2
    // gives "| --- | --- |".
    val body = listOf(line(rows.first()), "|" + " --- |".repeat(width)) + rows.drop(1).map(::line)
    return body.joinToString("\n")
}

fun sheetsMarkdown(sheets: List<TableSheet>, asTable: Boolean): String =
    sheets.joinToString("\n\n") { sheet ->
        val body = if (asTable) tableMarkdown(sheet.rows) else {
            // Without table form, each row's non-blank cells are joined with " · ", and rows are
            // separated by blank lines.
            sheet.rows.joinToString("\n\n") { row -> row.filter(String::isNotBlank).joinToString(" · ") }
        }
        // Sheet names become headings only when there is more than one sheet.
        if (sheets.size > 1) "## ${sheet.name}\n\n$body" else body
    }

/** One sheet as note text: a Markdown table when [format] is "table", else one line per row. */
fun serializeSheet(sheet: TableSheet, format: String): String =
    sheetsMarkdown(listOf(sheet), format == "table")

/**
 * Every sheet of a document as note text, in [format] as for [serializeSheet]; a sheet without a
 * name is headed by the document's [name].
 */
fun serializeTableDoc(name: String, sheets: List<TableSheet>, format: String): String =
    sheetsMarkdown(sheets.map { if (it.name.isBlank()) it.copy(name = name) else it }, format == "table")

/**
 * Each slide's first line is its heading; an empty slide gets a numbered title from tr using its
 * one-based position.
 */
fun slidesMarkdown(slides: List<List<String>>): String =
    slides.mapIndexed { index, lines ->
        "## ${lines.firstOrNull() ?: tr("Diapositiva {0}", "Slide {0}", index + 1)}" +
            lines.drop(1).joinToString("") { "\n\n$it" }
    }.joinToString("\n\n")

/**
 * Every row, the last included, ends with lineBreak. Values containing the separator, a quote or a
 * line break are quoted with inner quotes doubled, which readDelimited reads back as single
 * quotes.
 */
fun writeDelimited(rows: List<List<String>>, separator: Char, lineBreak: String = "\r\n"): String =
    rows.joinToString(lineBreak, postfix = lineBreak) { row ->
        row.joinToString(separator.toString()) { value ->
            if (value.any { it == separator || it == '"' || it == '\n' || it == '\r' }) {
                '"' + value.replace("\"", "\"\"") + '"'
            } else value
        }
    }

fun markdownTableRows(markdown: String): List<List<String>>? {
    val lines = markdown.trim().lines().map(String::trim)
    // Returns null unless there are at least two lines and every trimmed line starts and ends with
    // a pipe.
    if (lines.size < 2 || !lines.all { it.startsWith("|") && it.endsWith("|") }) return null
    // The second line must be a separator row of three or more dashes per cell, with optional
    // alignment colons.
    if (!lines[1].matches(Regex("\\|(\\s*:?-{3,}:?\\s*\\|)+"))) return null
    // The separator row is skipped, and the header and body rows are split into cells.
    return listOf(lines.first()).plus(lines.drop(2)).map { line ->
        val cell = StringBuilder()
        val cells = mutableListOf<String>()
        val body = line.drop(1).dropLast(1)
        var index = 0
        while (index < body.length) {
            val char = body[index]
            when {
                // A backslash before a backslash or pipe is dropped and the next character is kept
                // literally, which reverses cell; any other backslash stays.
                char == '\\' && index + 1 < body.length && body[index + 1] in setOf('\\', '|') ->
                    cell.append(body[++index])
                char == '|' -> {
                    cells += cell.toString()
                    cell.setLength(0)
                }
                else -> cell.append(char)
            }
            index += 1
        }
        cells += cell.toString()
        // Cells are trimmed, then <br> or <br/> turns back into a newline.
        cells.map { it.trim().replace(Regex("<br\\s*/?>"), "\n") }
    }
}
