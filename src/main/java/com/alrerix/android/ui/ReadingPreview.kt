/*
 * Turns the start of a note body into a list of ReadBlock values and draws them with Compose.
 * previewBlocks cuts the body to a bounded length and rewrites transcript sections with
 * markTranscripts. It then stops at the first HTML table or media tag and walks the text line by
 * line, classifying each line and running its inline text through previewInline. A line that
 * cannot be rendered, or a table, image or embed line, ends the list there. ReadingBlocks lays the
 * resulting list out as a column, and its compact mode changes spacing, weights and line heights.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.Regex
import kotlin.text.RegexOption

// Lightweight reading view: the start of a note body is cut to a bounded
// preview and parsed into reading blocks. Tables and embedded media end the
// reading at the last complete block; the rest renders in the editor.

private const val FIELD = '\u0003'
private const val LABEL_MARK = '\u0002' // starts a transcript label line
private const val TURN_MARK = '\u0001' // starts a speaker turn line

// Transcript sections and their speaker turns inside an HTML body.
private val SECTION =
    Regex("""(?is)<section\b[^>]*wa-transcription-block[^>]*>(.*?)(?:</section>|$)""")
/**
 * Like SECTION, this is lazy: the inner group stops at the first closing div, or at the end of the
 * text when none follows. An unclosed turn still yields its content, and a nested div ends a turn
 * early.
 */
private val TURN =
    Regex("""(?is)<div\b[^>]*wa-turn[^>]*>(.*?)(?:</div>|$)""")
private val TAG = Regex("")
private val MARKUP_LEFT = Regex("")
/**
 * Matches a line whose first non-space text is a pipe, a markdown image opener, or an opening
 * table, img, iframe, video, audio or figure tag. Matching ignores case, so <IMG also stops the
 * preview.
 */
private val BLOCK_STOP = Regex("^\\s*(\\||!\\[|<(table|img|iframe|video|audio|figure)\\b)", RegexOption.IGNORE_CASE)
private val RULE = Regex("")
private val HEADING_LINE = Regex("")
private val QUOTE_LINE = Regex("")
private val ITEM_LINE = Regex("")
private val TASK_ITEM = Regex("")
/**
 * previewBlocks uses the end of the last match as one candidate cut point, so an HTML body without
 * blank lines can still be cut between blocks.
 */
private val BLOCK_END = Regex("(?i)</(p|h[1-6]|li|blockquote|pre|div|section)>")
/**
 * Unlike BLOCK_STOP, this also covers svg and is searched anywhere in the text rather than per
 * line; previewBlocks cuts the source at the first match.
 */
private val HTML_STOP = Regex("(?i)<(table|img|iframe|video|audio|figure|svg)\\b")

/**
 * Gives the empty string when nothing matches, so callers test for emptiness rather than null.
 */
private fun attr(tag: String, name: String): String =
    Regex("$name").find(tag)?.groupValues?.get(1).orEmpty()

/**
 * Numeric references are decoded first, then named ones. A value that is not a valid code point is
 * dropped: &#65; becomes A, while &#9999999; exceeds the Unicode range and becomes the empty
 * string.
 */
private fun decodeEntities(s: String): String = s
    .replace(Regex("")) { m ->
        m.groupValues[1].toInt(16).takeIf { Character.isValidCodePoint(it) }
            ?.let { String(Character.toChars(it)) } ?: ""
    }
    .replace(Regex("&#([0-9]{1,7});")) { m ->
        m.groupValues[1].toInt().takeIf { Character.isValidCodePoint(it) }
            ?.let { String(Character.toChars(it)) } ?: ""
    }
    .replace("", " ").replace("", "<").replace("", ">")
    .replace("&quot;", "\"").replace("&apos;", "'").replace("&#39;", "'")
    .replace("", "&")

/**
 * Every returned line is trimmed and non-blank; input made only of markup and whitespace gives the
 * empty string.
 */
private fun turnText(inner: String): String {
    // The first replacement runs before TAG strips tags, so the newlines it inserts survive.
    // Decoding comes last, so an encoded &lt;b&gt; stays as literal text instead of being removed
    // as a tag.
    val text = decodeEntities(inner.replace(Regex(""), "\n").replace(TAG, ""))
    return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString("\n")
}

// Transcript sections become reading-form lines: an optional label line,
// then one line per speaker turn (or per text line when there are no turns).
private fun markTranscripts(text: String): String =
    SECTION.replace(text) { section ->
        val opening = section.value.substringBefore('>')
        val inner = section.groupValues[1]
        // With no turn divs, each text line of the section is emitted as its own line instead.
        val turns = TURN.findAll(inner).toList()
        // A missing or blank data-label adds no label line.
        val label = decodeEntities(attr(opening, "data-label")).trim()
        // The double newline keeps the label as a separate line, which previewBlocks reads as its
        // own block, and gives the cut logic a blank-line boundary.
        val mark = if (label.isNotEmpty()) "$label\n\n" else ""
        if (turns.isEmpty()) {
            mark + turnText(inner).lines().joinToString("\n\n") { "$it" } + "\n\n"
        } else {
            mark + turns.joinToString("\n\n") { turn ->
                val openTag = turn.value.substringBefore('>')
                // The turn's own line breaks become spaces so the whole turn stays on one line,
                // which previewBlocks reads as a single Turn block.
                val txt = turnText(turn.groupValues[1]).replace('\n', ' ')
                val who = decodeEntities(attr(openTag, "data-name"))
                val time = decodeEntities(attr(openTag, "data-time"))
                "$who$time$txt"
            } + "\n\n"
        }
    }

// Preview-only inline view of a raw line: HTML inline tags are mapped to
// markdown and passed to the same inline renderer the editor body uses.
// Returns null when the line cannot be shown here; the whole block then
// defers to the editor instead of being misrendered.
internal fun previewInline(raw: String, accent: Color, sunken: Color): AnnotatedString? {
    // Bold, italic and strikethrough tags become markdown markers. The \1 backreference requires
    // the closing tag to match the opening name. Wrapper tags such as span or a are removed with
    // their content kept. Links like [[alrerix:note:42|Plan]] keep only Plan.
    val text = raw
        .replace(Regex("(?is)<(strong|b)(?:\\s[^>]*)?>(.*?)</\\1>")) { "**${it.groupValues[2]}**" }
        .replace(Regex("")) { "*${it.groupValues[2]}*" }
        .replace(Regex("(?is)<(s|del|strike)(?:\\s[^>]*)?>(.*?)</\\1>")) { "~~${it.groupValues[2]}~~" }
        .replace(Regex("(?is)</?(span|mark|u|a|font|sup|sub|small|kbd)\\b[^>]*>"), "")
        .replace(Regex(""), " ")
        // anchors keep only their label
        .replace(Regex("\\[\\[alrerix:[a-z]+:[^|\\]\\n]+\\|([^\\]\\n]*)]]"), "$1")
        .replace(Regex(""), "$2")
        .replace(Regex(""), "$1")
        .replace(Regex(""), "$1")
        .replace(Regex(""), "$1")
    // Leftover markup returns null, and previewBlocks then ends the preview at the previous block.
    if (MARKUP_LEFT.containsMatchIn(text)) return null
    // Entities are decoded only after the tag rewrites, so an escaped &lt;b&gt; reaches the
    // renderer as literal text, not as bold.
    val annotated = inlineMarkdown(decodeEntities(text), accent, sunken)
    // leftover bold markers: drop them, along with the styling
    return if (annotated.text.contains("**")) AnnotatedString(annotated.text.replace("**", "")) else annotated
}

// The start of a note body, at most max characters; previewBlocks drops a partial tail block
// when the cut is full.
private fun readingPreview(body: String, max: Int): String = body.take(max)

// Parses the start of a note body into reading blocks, bounded by maxChars;
// null when nothing could be read.
internal fun previewBlocks(
    body: String,
    accent: Color = Color.Unspecified,
    sunken: Color = Color.Unspecified,
    maxChars: Int = 4000,
): List<ReadBlock>? {
    // The raw cut is four times maxChars, and maxChars itself is enforced later by the line loop;
    // with the default 4000, up to 16000 body characters are taken.
    val cap = maxChars * 4
    var cut = readingPreview(body, cap)
    // Only a cut that reached the cap can end mid-block; a shorter body is complete and kept
    // whole.
    if (cut.length >= cap) {
        // Keeps text up to the later of the last blank line and the end of the last closing block
        // tag. A blank line at 15000 and a </p> ending at 15980 keep 15980 characters. If neither
        // exists, lastIndexOf gives -1, the tag candidate is 0, and the trailing 0 clamps the cut
        // to the empty string.
        cut = cut.substring(
            0,
            maxOf(
                cut.lastIndexOf("\n\n"),
                BLOCK_END.findAll(cut).lastOrNull()?.let { it.range.last + 1 } ?: 0,
                0,
            ),
        ) // drop a partial tail block
    }
    // Line endings are normalized to \n first, then transcript sections are rewritten into line
    // form.
    var source = markTranscripts(cut.replace("\r\n", "\n"))
    // tables and embedded media end the preview
    HTML_STOP.find(source)?.let { source = source.substring(0, it.range.first) }
    // When the pattern matches, the source goes through noteMarkdown before parsing; otherwise it
    // is parsed as is.
    val text =
        if (Regex("").containsMatchIn(source)) noteMarkdown(source) else source
    // The takeIf at the end returns null rather than an empty list when nothing was added.
    return buildList {
        val lines = text.lines()
        var chars = 0
        var i = 0
        // The limit is checked before each line, so the last block added can push chars past
        // maxChars; the limit stops further blocks but never trims one.
        while (i < lines.size && chars < maxChars) {
            val raw = lines[i]
            val line = raw.trim()
            // a table, image or embed line defers the rest to the editor
            if (BLOCK_STOP.containsMatchIn(raw)) break
            // Blank lines only separate blocks and add nothing to chars.
            if (line.isEmpty()) { i++; continue }
            val block: ReadBlock? = when {
                // Marker checks use raw, not the trimmed line, so only a marker at the very start
                // of the line counts.
                raw.startsWith(LABEL_MARK) -> ReadBlock.Transcript(raw.drop(1).trim())
                raw.startsWith(TURN_MARK) -> {
                    val parts = raw.drop(1).split(*charArrayOf())
                    // Fields that are not present become empty strings, so a short turn line still
                    // yields a Turn.
                    ReadBlock.Turn(
                        parts[0].trim(),
                        (parts.getOrElse(1) { "" }).trim(),
                        (parts.getOrElse(2) { "" }).trim(),
                    )
                }
                // A fence takes every following line up to the next line starting with ```; an
                // unclosed fence takes the rest of the text. Code lines keep their indentation.
                line.startsWith("```") -> {
                    val code = mutableListOf<String>()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        code.add(lines[i]); i++
                    }
                    // i now points at the closing fence or past the end, and the shared i++ below
                    // skips it.
                    ReadBlock.Code(code.joinToString("\n"))
                }
                // Patterns are tried in this order: rule, heading, quote, list item, then
                // paragraph. A line that matches several takes the first.
                raw.matches(RULE) -> ReadBlock.Rule
                raw.matches(HEADING_LINE) -> {
                    // find after a successful matches returns the same match, so the !! holds
                    // here.
                    val m = HEADING_LINE.find(raw)!!
                    // The level is the length of group 1, so a group of two characters gives
                    // Heading level 2.
                    previewInline(m.groupValues[2].trim().trimEnd(*charArrayOf()).trim(), accent, sunken)
                        ?.let { ReadBlock.Heading(m.groupValues[1].length, it) }
                }
                raw.matches(QUOTE_LINE) -> {
                    val m = QUOTE_LINE.find(raw)!!
                    previewInline(m.groupValues[1], accent, sunken)?.let { ReadBlock.Quote(it) }
                }
                raw.matches(ITEM_LINE) -> {
                    val m = ITEM_LINE.find(raw)!!
                    // Depth counts two spaces per level after each tab is widened to two spaces.
                    // Four spaces or two tabs give depth 2, and three spaces round down to 1.
                    val depth = m.groupValues[1].replace("\t", "  ").length / 2
                    // A task marker makes checked non-null, and any state other than a single
                    // space counts as checked. A plain item leaves checked null.
                    val marker = TASK_ITEM.find(m.groupValues[3])
                    val body = marker?.groupValues?.get(2) ?: m.groupValues[3]
                    previewInline(body, accent, sunken)?.let {
                        // A number in group 2 becomes a marker such as "3."; bullets get an empty
                        // marker.
                        ReadBlock.Item(
                            text = it,
                            marker = if (m.groupValues[2].isNotEmpty()) "${m.groupValues[2]}." else "",
                            checked = marker?.groupValues?.get(1)?.let { state -> state != " " },
                            depth = depth,
                        )
                    }
                }
                else -> previewInline(line, accent, sunken)?.let { ReadBlock.Paragraph(it) }
            }
            // A null block means the line could not be rendered, so the preview stops before it
            // instead of skipping it.
            if (block == null) break
            add(block)
            // Turn and Code blocks count their parsed text, since a code block spans many raw
            // lines. Other blocks count the raw line, markup included.
            chars += when (block) {
                is ReadBlock.Turn -> block.text.length
                is ReadBlock.Code -> block.text.length
                else -> raw.length
            }
            i++
        }
    }.takeIf { it.isNotEmpty() }
}

/**
 * Draws each block in order in one column. Non-compact blocks are 8.dp apart. In compact mode the
 * column has no spacing, and a spacer goes before every block but the first: 20.dp before a
 * heading, 14.dp otherwise.
 */
@Composable
internal fun ReadingBlocks(
    blocks: List<ReadBlock>,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val palette = localNotesPalette.current
    val base = 16.sp
    // The compact line height of 24.8.sp is 1.55 times the 16.sp base.
    val lh = if (compact) 24.8.sp else 24.sp

    // Shared text renderer using skinSans. Compact mode replaces the theme's current style with a
    // fresh TextStyle whose letter spacing is zero.
    @Composable
    fun text(
        value: AnnotatedString,
        size: TextUnit = base,
        weight: FontWeight = FontWeight.Normal,
        color: Color = palette.text,
        style: FontStyle = FontStyle.Normal,
        m: Modifier = Modifier,
    ) {
        // text larger than the body: compact leaves the line height to the font, else it scales with the size
        val lineHeight = if (size > base) {
            // For example, a level 1 heading at 24.sp gets 31.2.sp in non-compact mode and the
            // font's own line height in compact mode.
            if (compact) TextUnit.Unspecified else size * 1.3f
        } else lh
        Text(
            text = value,
            modifier = m,
            color = color,
            fontSize = size,
            fontStyle = style,
            fontWeight = weight,
            fontFamily = skinSans,
            lineHeight = lineHeight,
            style = if (compact) TextStyle(letterSpacing = 0.sp) else LocalTextStyle.current,
        )
    }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 0.dp else 8.dp)) {
        blocks.forEachIndexed { index, block ->
            if (compact && index > 0) {
                val web = block is ReadBlock.Heading
                Spacer(Modifier.height(if (web) 20.dp else 14.dp))
            }
            when (block) {
                is ReadBlock.Heading -> text(
                    block.text,
                    when (block.level) {
                        // Levels above 3 fall back to the body size, so they differ from
                        // paragraphs only by weight.
                        1 -> 24.sp
                        2 -> 19.sp
                        3 -> 17.sp
                        else -> base
                    },
                    if (compact) FontWeight.Bold else FontWeight.SemiBold,
                    m = if (compact) Modifier.semantics { heading() } else Modifier.padding(top = 4.dp),
                )
                is ReadBlock.Paragraph -> text(block.text)
                is ReadBlock.Item -> Row(
                    Modifier.padding(start = (block.depth * 22).dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // checked is tri-state: null shows the list marker, while true or false shows
                    // a checkbox symbol in the primary or secondary color.
                    if (block.checked != null) {
                        Box(Modifier.padding(top = 3.dp).size(18.dp), contentAlignment = Alignment.Center) {
                            Symbol(
                                if (block.checked) "check_box" else "check_box_outline_blank",
                                18,
                                if (block.checked) palette.primary else palette.sec,
                            )
                        }
                    } else {
                        // The minimum width gives bullets and short numbers the same slot, so item
                        // text starts at a consistent offset.
                        Text(
                            block.marker,
                            modifier = Modifier.widthIn(min = 14.dp),
                            color = palette.sec, fontSize = base, fontFamily = skinSans,
                            lineHeight = lh,
                        )
                    }
                    // Checked task text is drawn in the secondary color; unchecked and plain items
                    // use the normal text color.
                    text(
                        block.text,
                        color = if (block.checked == true) palette.sec else palette.text,
                    )
                }
                is ReadBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
                    // The bar fills the row's height, which IntrinsicSize.Min on the row bounds to
                    // the quoted text's height.
                    Box(Modifier.width(2.dp).fillMaxHeight().background(palette.edge2))
                    Spacer(Modifier.width(12.dp))
                    text(block.text, color = palette.sec, style = FontStyle.Italic)
                }
                is ReadBlock.Code -> Text(
                    block.text,
                    modifier = Modifier.fillMaxWidth()
                        .background(palette.sunken, Radius.row).padding(12.dp),
                    color = palette.text, fontSize = 14.sp, fontFamily = geistMono, lineHeight = 21.sp,
                )
                is ReadBlock.Rule -> Box(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp)
                        .height(1.dp).background(palette.edge),
                )
                is ReadBlock.Transcript -> if (block.label.isNotEmpty()) {
                    // An empty label draws nothing here, though in compact mode the spacer before
                    // it is still added.
                    Row(
                        Modifier.padding(top = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Symbol("graphic_eq", 16, palette.primary)
                        NText(
                            block.label, 12, palette.sec, FontWeight.Medium,
                            maxLines = 1,
                        )
                    }
                }
                is ReadBlock.Turn -> Column(
                    Modifier.fillMaxWidth()
                        .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The header row appears only when a name or time exists, and each part is
                    // shown only when non-empty.
                    if (block.name.isNotEmpty() || block.time.isNotEmpty()) Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (block.name.isNotEmpty()) NText(
                            block.name, 12, palette.primary, FontWeight.SemiBold,
                            maxLines = 1,
                        )
                        if (block.time.isNotEmpty()) Text(
                            block.time, color = palette.ter, fontSize = 12.sp, fontFamily = geistMono,
                        )
                    }
                    Text(
                        block.text, color = palette.text, fontSize = 15.sp,
                        fontFamily = skinSans, lineHeight = 24.sp,
                    )
                }
            }
        }
    }
}
