/*
 * Maps file extensions to an icon name and a short badge mark, looked up case-insensitively from
 * the text after a file name's last dot. Extensions in one family, such as doc and docx, share a
 * single FormatVisual instance, and unknown extensions give null.
 */
package com.alrerix.android.documents

/**
 * Leaves word at the FormatVisual default; only WORD sets it explicitly.
 */
private fun format(icon: String, mark: String) = FormatVisual(icon, mark)
private val MARKDOWN = format("markdown", "MD")
private val PLAIN = format("text_snippet", "TXT")
private val HTML = format("code", "HTML")
private val RTF = format("article", "RTF")
private val WORD = FormatVisual(icon = "description", mark = "W", word = true)
private val WPS = format("article", "WPS")
private val ODT = format("article", "ODT")
private val FORMAT_VISUALS: Map<String, FormatVisual> = mapOf(
    "md" to MARKDOWN,
    "markdown" to MARKDOWN,
    "textbundle" to MARKDOWN,
    "textpack" to MARKDOWN,
    "txt" to PLAIN,
    "text" to PLAIN,
    "log" to format("text_snippet", "LOG"),
    "adoc" to format("code_blocks", "AD"),
    "asciidoc" to format("code_blocks", "AD"),
    "rst" to format("code_blocks", "RST"),
    "org" to format("code_blocks", "ORG"),
    "tex" to format("code_blocks", "TEX"),
    "fountain" to format("code_blocks", "FNT"),
    "html" to HTML,
    "htm" to HTML,
    "mht" to HTML,
    "mhtml" to HTML,
    "rtf" to RTF,
    "rtfd" to RTF,
    "doc" to WORD,
    "dot" to WORD,
    "docx" to WORD,
    "dotx" to WORD,
    "docm" to WORD,
    "dotm" to WORD,
    "wps" to WPS,
    "wpt" to WPS,
    "odt" to ODT,
    "ott" to ODT,
    "fodt" to ODT,
    "epub" to format("menu_book", "EPUB"),
    "fb2" to format("menu_book", "FB2"),
    "pdf" to format("picture_as_pdf", "PDF"),
    "pages" to format("article", "P"),
)

/**
 * Lowercases before the lookup, so "DOCX" finds WORD, because every key in the map is lowercase.
 */
fun formatVisual(ext: String): FormatVisual? {
    return FORMAT_VISUALS[ext.lowercase()]
}

/**
 * A name with no dot gives an empty extension and so null; "notes.backup.md" uses md, and a
 * leading dot as in ".md" still yields md.
 */
fun formatVisualOf(name: String): FormatVisual? = formatVisual(name.substringAfterLast('.', ""))

/** Icon name for a local document, falling back to "draft" for unknown formats. */
fun localDocumentIcon(name: String): String =
    formatVisualOf(name)?.icon ?: "draft"
