/*
 * Formats notes for display: it maps a note's source string to an icon and a label, cleans titles,
 * turns an epoch-millisecond string into short relative Spanish time text, flattens Markdown into
 * one-line preview text, and renders Markdown as Compose UI. Rendering runs in stages:
 * MarkdownText splits content into one block per line with parseMarkdownBlocks, sends each block's
 * text through inlineMarkdown, which builds an AnnotatedString recursively, and hands fenced code
 * to CodeBlockView. The regexes are compiled once at file level and are the only shared state.
 * Colors come from LocalNotesPalette.current, and relativeDate reads the current time from
 * RelativeClock.now().
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ─── File: note row helpers ─────────────────────────────────────────────

/** Icon for a note's source. */
fun sourceIcon(source: String?): ImageVector = when (source) {
    // Null, the manual sources and any unknown string all get the edit icon through the else
    // branch, so every input maps to some icon. Recovery reuses the transcription document icon.
    null, "manual", "android-notes" -> Icons.Outlined.EditNote
    "android-dictate", "dictation" -> Icons.Outlined.Mic
    "android-transcribe", "transcription" -> Icons.Outlined.Description
    "android-recovery" -> Icons.Outlined.Description
    "live" -> Icons.Outlined.Groups
    "reader" -> Icons.AutoMirrored.Outlined.MenuBook
    "version_restore" -> Icons.Outlined.History
    else -> Icons.Outlined.EditNote
}

/**
 * Parallel to sourceIcon but not the same set: "android-share" has its own label here but falls to
 * else in sourceIcon, and "version_restore" has an icon there but labels as "Manual" here. Only
 * the meeting label goes through tr; the others are fixed Spanish strings.
 */
fun sourceLabel(source: String?): String = when (source) {
    null, "manual", "android-notes" -> "Manual"
    "android-share" -> "Compartido"
    "android-dictate", "dictation" -> "Dictado"
    "android-transcribe", "transcription" -> "Transcripción"
    "android-recovery" -> "Recuperado"
    "live" -> tr("Reunión", "Meeting")
    "reader" -> "Lectura"
    else -> "Manual"
}

/**
 * Matches generated titles such as "Nota — 12 mar, 9:05 AM": a Note/Nota prefix, an em dash or
 * hyphen, any text, and an h:mm time with optional AM/PM at the very end, ignoring case.
 */
private val AUTO_TITLE = Regex("""^(?:Note|Nota)\s*[—-]\s*.+\d{1,2}:\d{2}(?:\s?[AP]M)?$""", RegexOption.IGNORE_CASE)

/**
 * Blank titles and titles matching AUTO_TITLE both map to the untitled text. Any other title loses
 * a trailing media extension, so "Entrevista.M4A" becomes "Entrevista".
 */
fun displayTitle(title: String?): String {
    val trimmed = title.orEmpty().trim()
    if (trimmed.isEmpty() || AUTO_TITLE.matches(trimmed)) {
        return tr("Sin título", "Untitled")
    }
    return stripMediaExtension(trimmed)
}

/**
 * Removes only one extension from the fixed list, and only at the end, ignoring case, then trims;
 * "a.mp3.wav" becomes "a.mp3".
 */
fun stripMediaExtension(title: String): String =
    title.replace(
        Regex("""\.(m4a|mp3|mp4|wav|ogg|oga|webm|flac|aac|mkv|mov|avi|aiff)$""", RegexOption.IGNORE_CASE),
        ""
    ).trim()

// ─── Tiny relative-time formatter ───────────────────────────────────────

fun relativeDate(epochMs: String?): String {
    // epochMs is a decimal string of epoch milliseconds. Null or non-numeric input returns an
    // empty string instead of throwing.
    val ms = epochMs?.toLongOrNull() ?: return ""
    val date = Date(ms)
    val now = Date(RelativeClock.now())
    val diffMs = now.time - date.time
    // Integer division truncates each unit, so 150 minutes gives hours 2 and days 0. A future
    // timestamp gives a negative difference, which makes mins < 1 and shows "Ahora".
    val mins = diffMs / 60_000
    val hours = mins / 60
    val days = hours / 24

    // Output always uses the Spanish (Spain) locale, whatever the device locale is. timeStr is
    // built up front, although only the last three branches use it.
    val loc = Locale("es", "ES")
    val sdf = SimpleDateFormat("h:mm a", loc)
    val timeStr = sdf.format(date)

    // The branches are checked in order, so elapsed time wins over calendar day. At 00:30, a note
    // from 23:40 the day before is 50 minutes old and shows "hace 50m" before the yesterday check
    // is reached.
    return when {
        mins < 1 -> "Ahora"
        mins < 60 -> "hace ${mins}m"
        sameDay(date, now) && hours < 24 -> "hace ${hours}h"
        isYesterday(date, now) -> "Ayer $timeStr"
        // days counts whole 24-hour periods. Anything under a week that is not today or yesterday
        // shows the weekday name plus the time. Older dates add the year only when it differs from
        // the current year.
        days < 7 -> "${SimpleDateFormat("EEEE", loc).format(date)} $timeStr"
        else -> {
            val sameYear = year(date) == year(now)
            val datePart = SimpleDateFormat(if (sameYear) "d MMM" else "d MMM yyyy", loc).format(date)
            "$datePart, $timeStr"
        }
    }
}

/**
 * Calendar.getInstance uses the default time zone, so day and year boundaries follow the device
 * zone, while text formatting uses the Spanish locale.
 */
private fun cal(d: Date): Calendar = Calendar.getInstance().apply { time = d }

private fun year(d: Date): Int = cal(d).get(Calendar.YEAR)

/**
 * Compares the year together with the day of the year, so equal day numbers in different years are
 * not treated as the same day.
 */
private fun sameDay(a: Date, b: Date): Boolean {
    val ca = cal(a)
    val cb = cal(b)
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
        ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

/**
 * Calendar.add rolls across year boundaries, so when now is January 1, a date on December 31 of
 * the previous year counts as yesterday.
 */
private fun isYesterday(d: Date, now: Date): Boolean {
    val y = cal(now)
    y.add(Calendar.DAY_OF_YEAR, -1)
    val c = cal(d)
    return c.get(Calendar.YEAR) == y.get(Calendar.YEAR) &&
        c.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR)
}

/**
 * Cuts the flattened text at max characters and adds no ellipsis. A max of 0 gives an empty
 * string. A negative max makes String.take throw IllegalArgumentException.
 */
fun notePreview(content: String, max: Int): String {
    val flat = plainNoteText(content)
    return if (flat.length > max) flat.take(max) else flat
}

// ─── Markdown render ────────────────────────────────────────────────────

private val HEADING = Regex("""^(#{1,6})\s+(.*)$""")
/**
 * BULLET and ORDERED allow leading whitespace, so indented items are recognized, but the indent
 * depth is discarded.
 */
private val BULLET = Regex("""^\s*([-*+])\s+(.*)$""")
private val ORDERED = Regex("""^\s*(\d+)[.)]\s+(.*)$""")
private val QUOTE = Regex("""^\s*>\s?(.*)$""")
/**
 * Matches a line holding only ``` and an optional language word of word characters, plus signs and
 * hyphens. The same regex closes a block, so a closing fence that carries a word also ends it.
 */
private val FENCE = Regex("""^\s*```\s*([\w+-]*)\s*$""")
/**
 * Needs a non-empty label with no ] or newline, and a URL with no ) or whitespace. A link with a
 * space in its URL stays plain text.
 */
private val MARKDOWN_LINK = Regex("""\[([^\]\n]+)\]\(([^)\s]+)\)""")

/** An app reference to a note, folder, task, project, flow or card: alrerix://ref/v1/<kind>/<id>. */
private val ENTITY_LINK = Regex("""alrerix://ref/v1/([\w-]+)/[^\s)\]]+""")

/**
 * App references as static text: a markdown link to one keeps only its label, and a bare one
 * becomes the name of its kind, so "[Plan](alrerix://ref/v1/note/7)" gives "Plan" and a bare
 * folder reference gives "Carpeta" or "Folder".
 */
internal fun staticEntityLinks(text: String, spanish: Boolean): String {
    val labelled = Regex("""\[([^\]\n]+)]\(alrerix://ref/v1/[^)\s]+\)""").replace(text, "$1")
    return ENTITY_LINK.replace(labelled) { match ->
        when (match.groupValues[1]) {
            "note" -> if (spanish) "Nota" else "Note"
            "folder" -> if (spanish) "Carpeta" else "Folder"
            "task" -> if (spanish) "Tarea" else "Task"
            "task-project" -> if (spanish) "Proyecto" else "Project"
            "flow" -> if (spanish) "Flujo" else "Flow"
            "card" -> if (spanish) "Tarjeta" else "Card"
            else -> if (spanish) "Enlace" else "Link"
        }
    }
}

/**
 * spanish defaults to whether the device language is Spanish and is used only in the
 * staticEntityLinks call. Tags, embeds, images and data URIs are removed first, so the later link
 * rule cannot turn "![alt](x)" into "alt".
 */
fun plainNoteText(
    content: String,
    spanish: Boolean = Locale.getDefault().language == "es"
): String {
    var text = content
    text = text.replace(Regex("""<[^>]+>"""), " ")
    text = text.replace(Regex("""!\[\[[^\]]*]]"""), " ")
    // The closing parenthesis is optional, so a truncated image reference is also blanked.
    text = text.replace(Regex("""!\[[^\]\n]*]\([^)\s]*\)?"""), " ")
    text = text.replace(Regex("""data:[\w.+-]+/[\w.+-]+(?:;[\w.+=-]+)*;base64,[A-Za-z0-9+/=]*"""), " ")
    text = staticEntityLinks(text, spanish)
    // An aliased wiki link keeps its alias: "[[Page|Alias]]" becomes "Alias". This must run before
    // the plain [[...]] rule, whose class allows "|" and would otherwise produce "Page|Alias".
    text = text.replace(Regex("""\[\[([^\]|\n]+)\|([^\]\n]+)]]"""), "$2")
    text = text.replace(Regex("""\[\[([^\]\n]+)]]"""), "$1")
    text = text.replace(Regex("""\[([^\]\n]*)]\([^)\n]*\)"""), "$1")
    // Works line by line. It strips up to three spaces plus heading hashes, a quote marker, and
    // list markers with an optional task box (as in "- [x] "), and it empties rule and fence
    // lines. Text inside code fences is kept.
    text = text.lines().joinToString("\n") { line ->
        line.replace(Regex("""^\s{0,3}#{1,6}\s+"""), "")
            .replace(Regex("""^\s*>\s?"""), "")
            .replace(Regex("""^\s*(?:[-*+]|\d+[.)])\s+(?:\[[ xX]]\s+)?"""), "")
            .replace(Regex("""^\s*(?:---+|\*\*\*+|```.*)\s*$"""), "")
    }
    // Removes these markers wherever they appear, paired or not. Single underscores are left
    // alone.
    text = text.replace(Regex("""(\*\*|__|~~|`)"""), "")
    // Unwraps single-asterisk italics only when the opening * has no word character or * before it
    // and no whitespace after it. "5 * 3 * 2" and "a*b*" therefore stay as written.
    text = text.replace(Regex("""(?<![\w*])\*(?!\s)([^*\n]+)\*"""), "$1")
    // All whitespace, including newlines, collapses to single spaces, so the result is one line.
    text = text.replace(Regex("""\s+"""), " ")
    return text.trim()
}

/**
 * Emits exactly one block per source line, apart from fenced code, and never merges lines into
 * paragraphs. CRLF and lone CR line endings are normalized first.
 */
fun parseMarkdownBlocks(raw: String): List<MdBlock> {
    val lines = raw.replace("\r\n", "\n").replace("\r", "\n").split("\n")
    val out = mutableListOf<MdBlock>()
    var index = 0
    while (index < lines.size) {
        val line = lines[index]
        val fence = FENCE.find(line)
        if (fence != null) {
            // An empty language capture becomes null.
            val language = fence.groupValues[1].ifBlank { null }
            index += 1
            val code = StringBuilder()
            // Lines are collected verbatim up to the next fence line, and Markdown inside them is
            // not parsed.
            while (index < lines.size && FENCE.find(lines[index]) == null) {
                if (code.isNotEmpty()) code.append('\n')
                code.append(lines[index])
                index += 1
            }
            // An unclosed fence turns the rest of the document into code. The closing fence line
            // is skipped only if it exists.
            if (index < lines.size) index += 1
            out.add(MdBlock.CodeBlock(code.toString(), language))
            continue
        }
        when {
            // Checks run in order: blank, heading, quote, ordered, bullet. HEADING allows no
            // leading space and needs whitespace after the hashes, so "#tag" becomes a paragraph.
            line.isBlank() -> out.add(MdBlock.Blank)
            HEADING.matches(line) -> {
                val m = HEADING.find(line)!!
                out.add(MdBlock.Heading(m.groupValues[1].length, m.groupValues[2].trim()))
            }
            QUOTE.matches(line) -> out.add(MdBlock.Quote(QUOTE.find(line)!!.groupValues[1]))
            // The marker is always rewritten as "N.", so "3) milk" gets the marker "3.".
            ORDERED.matches(line) -> {
                val m = ORDERED.find(line)!!
                out.add(MdBlock.ListItem(m.groupValues[2], true, "${m.groupValues[1]}."))
            }
            // A marker must be followed by whitespace, so a line starting with "**bold**" is a
            // paragraph. "- [ ] task" keeps "[ ] task" as its text.
            BULLET.matches(line) -> {
                val m = BULLET.find(line)!!
                out.add(MdBlock.ListItem(m.groupValues[2], false, "•"))
            }
            else -> out.add(MdBlock.Paragraph(line))
        }
        index += 1
    }
    return out
}

/** Renders inline Markdown (links, code, bold, italic, strikethrough) as an AnnotatedString. */
fun inlineMarkdown(
    text: String,
    code: Color = Nexus.accentAi,
    codeBackground: Color = Nexus.surfaceSunken,
    onLink: ((String) -> Unit)? = null,
    link: Color = code
): AnnotatedString = buildAnnotatedString {
    // Scans once from left to right and recognizes each construct by its opening character. Bodies
    // of links, bold, italic and strike are rendered by recursive calls, so "**a `x`**" gives bold
    // text containing a code span.
    var i = 0
    val c = text
    val n = c.length
    while (i < n) {
        val ch = c[i]
        // [label](url)
        val markdownLink = if (ch == '[' && onLink != null) MARKDOWN_LINK.matchAt(c, i) else null
        if (markdownLink != null) {
            val url = markdownLink.groupValues[2]
            // pushLink returns the stack index, and pop(start) in finally closes the link even if
            // the recursive append throws, keeping the builder's style stack balanced.
            val start = pushLink(
                LinkAnnotation.Clickable(
                    tag = url,
                    styles = TextLinkStyles(
                        SpanStyle(color = link, textDecoration = TextDecoration.Underline)
                    ),
                    linkInteractionListener = { onLink?.invoke(url) }
                )
            )
            try {
                append(inlineMarkdown(markdownLink.groupValues[1], code, codeBackground, onLink, link))
            } finally {
                pop(start)
            }
            i = markdownLink.range.last + 1
            continue
        }

        // `code`
        if (ch == '`') {
            // Code content is appended raw, with no nested formatting. When there is no closing
            // backtick, indexOf returns -1, which fails end > i, and the backtick is emitted
            // literally.
            val end = c.indexOf('`', i + 1)
            if (end > i) {
                pushStyle(
                    SpanStyle(
                        fontFamily = FontFamily.Monospace,
                        fontSize = 14.sp,
                        background = codeBackground,
                        color = code
                    )
                )
                append(c.substring(i + 1, end))
                pop()
                i = end + 1
                continue
            }
            append(ch); i += 1; continue
        }
        // **bold**
        if (ch == '*' && i + 1 < n && c[i + 1] == '*') {
            // The search for the closer starts at i+2, so "****" gives empty bold text and moves i
            // to 4.
            val end = c.indexOf("**", i + 2)
            if (end > i) {
                pushStyle(SpanStyle(fontWeight = FontWeight.Bold))
                append(inlineMarkdown(c.substring(i + 2, end), code, codeBackground, onLink, link))
                pop()
                i = end + 2
                continue
            }
            // An unmatched "**" is emitted and skipped as a pair, so its second * is not read
            // again as an italic opener.
            append("**"); i += 2; continue
        }
        // *italic* / _italic_ (underscores inside words don't count)
        if (ch == '*' || ch == '_') {
            // For underscores, an opener right after a letter or digit is ignored, and closers
            // followed by a letter or digit are skipped. In "_a_b_ c" the closer at index 2 is
            // skipped and the one at 4 is used, giving italic "a_b". Asterisks get no such checks.
            var end = c.indexOf(ch, i + 1)
            if (ch == '_') {
                if (i > 0 && c[i - 1].isLetterOrDigit()) end = -1
                while (end > 0 && end + 1 < n && c[end + 1].isLetterOrDigit()) {
                    end = c.indexOf(ch, end + 1)
                }
            }
            if (end > i) {
                pushStyle(SpanStyle(fontStyle = FontStyle.Italic))
                append(inlineMarkdown(c.substring(i + 1, end), code, codeBackground, onLink, link))
                pop()
                i = end + 1
                continue
            }
            append(ch.toString()); i += 1; continue
        }
        // ~~strike~~
        if (ch == '~' && i + 1 < n && c[i + 1] == '~') {
            val end = c.indexOf("~~", i + 2)
            if (end > i) {
                pushStyle(SpanStyle(textDecoration = TextDecoration.LineThrough))
                append(inlineMarkdown(c.substring(i + 2, end), code, codeBackground, onLink, link))
                pop()
                i = end + 2
                continue
            }
            append("~~"); i += 2; continue
        }
        // Plain characters are appended one at a time.
        append(ch.toString())
        i += 1
    }
}

@Composable
fun MarkdownText(
    content: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    lineHeight: TextUnit = 26.sp,
    color: Color = LocalNotesPalette.current.text,
    secondary: Color = LocalNotesPalette.current.sec,
    family: FontFamily = skinSans,
    onLink: ((String) -> Unit)? = null
) {
    // Inline code, code background and link colors come from the palette (ai, sunken, primary),
    // not from the color and secondary parameters.
    val p = LocalNotesPalette.current
    Column(modifier.fillMaxWidth()) {
        parseMarkdownBlocks(content).forEach { block ->
            when (block) {
                is MdBlock.Blank -> Spacer(Modifier.height(Space.sm))
                is MdBlock.Heading -> Text(
                    text = inlineMarkdown(block.text, code = p.ai, codeBackground = p.sunken, onLink = onLink, link = p.primary),
                    color = color,
                    fontFamily = family,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = when (block.level) {
                        // Heading sizes are fixed and ignore fontSize; levels 4 to 6 use 16.sp.
                        1 -> 24.sp
                        2 -> 20.sp
                        3 -> 18.sp
                        else -> 16.sp
                    },
                    modifier = Modifier.padding(top = Space.sm, bottom = 2.dp)
                )
                is MdBlock.Paragraph -> Text(
                    text = inlineMarkdown(block.text, code = p.ai, codeBackground = p.sunken, onLink = onLink, link = p.primary),
                    color = color, fontFamily = family, fontSize = fontSize, lineHeight = lineHeight,
                    modifier = Modifier.padding(vertical = 2.dp)
                )
                is MdBlock.ListItem -> androidx.compose.foundation.layout.Row(
                    Modifier.padding(vertical = 1.dp)
                ) {
                    // The marker sits in a fixed-width column, wider for ordered items, so the
                    // text of consecutive items starts at the same x position.
                    Text(
                        block.marker, color = secondary, fontFamily = family,
                        fontSize = fontSize, lineHeight = lineHeight,
                        modifier = Modifier.width(if (block.ordered) 26.dp else 18.dp)
                    )
                    Text(
                        text = inlineMarkdown(block.text, code = p.ai, codeBackground = p.sunken, onLink = onLink, link = p.primary),
                        color = color, fontFamily = family, fontSize = fontSize, lineHeight = lineHeight
                    )
                }
                is MdBlock.Quote -> androidx.compose.foundation.layout.Row(Modifier.padding(vertical = 2.dp)) {
                    // The quote bar has a fixed 22dp height and does not stretch when the text
                    // wraps to more lines.
                    Box(Modifier.width(2.dp).height(22.dp).background(p.edge2))
                    Spacer(Modifier.width(Space.sm))
                    Text(
                        text = inlineMarkdown(block.text, code = p.ai, codeBackground = p.sunken, onLink = onLink, link = p.primary),
                        color = secondary, fontFamily = family, fontStyle = FontStyle.Italic,
                        fontSize = fontSize, lineHeight = lineHeight
                    )
                }
                is MdBlock.CodeBlock -> CodeBlockView(block)
            }
        }
    }
}

@Composable
private fun CodeBlockView(block: MdBlock.CodeBlock) {
    val p = LocalNotesPalette.current
    Column(
        Modifier.fillMaxWidth().padding(vertical = Space.sm)
            .background(p.sunken, Radius.lg)
            .border(1.dp, p.edge, Radius.lg)
            .padding(Space.md)
    ) {
        // The language label is shown uppercased only when the language is present and not blank.
        block.language?.takeIf { it.isNotBlank() }?.let {
            Text(
                it.uppercase(),
                color = p.ai,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = Space.xs)
            )
        }
        // Inside the horizontal scroll the Text gets unbounded width, so long code lines scroll
        // sideways instead of wrapping.
        androidx.compose.foundation.layout.Box(
            Modifier.fillMaxWidth().horizontalScroll(
                rememberScrollState()
            )
        ) {
            Text(
                block.code,
                color = p.text,
                fontFamily = FontFamily.Monospace,
                fontSize = 14.sp,
                lineHeight = 21.sp
            )
        }
    }
}

/** Emoji glyph → first 4 chars; null for empty input or image/URL references. */
fun emojiIcon(icon: String?): String? {
    // Returns null for null, blank, URL, data-image, blob or path-like values, matched by prefix
    // and ignoring case. Otherwise it keeps the first 4 UTF-16 chars, which can cut longer emoji
    // sequences.
    val t = icon?.trim().orEmpty()
    if (t.isEmpty()) return null
    val lower = t
    val blocked = Regex("""^(https?:|data:image/|blob:|/|\./|app:|file:)""", RegexOption.IGNORE_CASE)
    if (blocked.containsMatchIn(lower)) return null
    return t.take(4)
}
