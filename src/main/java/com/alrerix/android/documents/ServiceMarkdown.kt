package com.alrerix.android.documents

/**
 * Turns the service's rich HTML (or plain paragraph text) into Markdown.
 *
 * It prefers the original `richHtml` snapshot when present and only rebuilds from the paragraph
 * text when it does not. Anything nested deeper than [MAX_DEPTH] is rejected and falls back to a
 * literal plain-text conversion.
 */
object ServiceMarkdown {
    const val MAX_DEPTH = 256

    private class TooDeep : RuntimeException("html_too_deep")

    private val VOID = setOf("", "", "img", "input", "meta", "link", "col", "", "source")
    private val BLOCK = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
    )

    /**
     * The named-entity table (Latin-1 + XHTML specials). The numeric `&#NNN;` path covers
     * everything else.
     */
    private val ENTITIES: Map<String, Int> = run {
        val latin1 = ("nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg " +
            "macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 " +
            "iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute " +
            "Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute " +
            "THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml igrave " +
            "iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave uacute ucirc " +
            "uuml yacute thorn yuml").split(' ').withIndex().associate { (i, k) -> k to (160 + i) }
        val mapped = ("amp:38 lt:60 gt:62 quot:34 apos:39 OElig:338 oelig:339 Scaron:352 scaron:353 " +
            "Yuml:376 fnof:402 circ:710 tilde:732 ensp:8194 emsp:8195 thinsp:8201 zwnj:8204 zwj:8205 " +
            "lrm:8206 rlm:8207 ndash:8211 mdash:8212 lsquo:8216 rsquo:8217 sbquo:8218 ldquo:8220 rdquo:8221 " +
            "bdquo:8222 dagger:8224 Dagger:8225 bull:8226 hellip:8230 permil:8240 prime:8242 Prime:8243 " +
            "lsaquo:8249 rsaquo:8250 euro:8364 trade:8482 larr:8592 uarr:8593 rarr:8594 darr:8595 harr:8596 " +
            "minus:8722 infin:8734 ne:8800 le:8804 ge:8805 hearts:9829 check:10003")
            .split(' ').associate { k -> k.substringBefore(':') to k.substringAfter(':').toInt() }
        latin1 + mapped
    }

    /**
     * Markdown for [text], preferring the original [richHtml] snapshot over rebuilding from the
     * paragraph [text]. A blank or null [richHtml] falls back to rebuilding.
     */
    fun of(text: String, richHtml: String?): String {
        val trimmed = richHtml?.trim()
        val html = if (trimmed.isNullOrEmpty()) paragraphsHtml(text) else trimmed
        val cleaned = html.replace("", "")
            .replace(Regex("(?is)<script[\\s\\S]*?</script>|<style[\\s\\S]*?</style>"), "")
        return try {
            fromHtml("<div>$cleaned</div>").trim()
        } catch (_: TooDeep) {
            plain(cleaned) // bail to the literal plain-text path rather than recursing deeper
        } catch (_: StackOverflowError) {
            plain(cleaned) // a pathological tree must never crash a save
        }
    }

    /**
     * The literal plain-text fallback: decodes entities and writes the result through [txt] so
     * nothing can re-parse as Markdown. Bounded — no tree is built, so a deep source costs linear work.
     */
    private fun plain(html: String): String {
        val s = html.replace(Regex(""), "\n\n")
        val stripped = Regex("").replace(s, "")
        return txt(
            decode(stripped).replace(Regex(""), " ").replace(Regex(" *\n *"), "\n")
                .replace(Regex(""), "\n\n").trim()
        )
    }

    // ── txt: plain text as literal Markdown, paragraph by paragraph, escaped so no formatting can
    // be read into it.
    fun txt(text: String): String {
        val normalized = text.replace("\r\n", "\n").replace("\r", "\n")
            .replace(Regex("\n+$"), "")
        // Single newlines become a hard break (backslash-newline) so a wrapped line keeps its exact content.
        return normalized.split(Regex("")).joinToString("\n\n") { paragraph ->
            paragraph.split("\n").joinToString("\\\n") { literalLine(it) }
        }
    }

    /** One line, escaped so every character stays literal. */
    private fun literalLine(line: String): String {
        var s = line.replace(Regex("")) { "\\${it.value}" }
        s = s.replace(Regex(""), "$1\\\\$2")
        s = s.replace(Regex(""), "$1\\\\$2")
        s = s.replace(Regex("")) { it.value.replace("\t", "    ").replace(" ", "") }
        return s
    }

    /** Plain paragraphs → minimal HTML for [fromHtml] to fold back to the paragraph text. */
    fun paragraphsHtml(text: String): String =
        text.split(Regex("")).mapNotNull { block ->
            val escaped = block.split("\n").joinToString("") {
                it.replace("&", "").replace("<", "").replace(">", "")
            }
            if (escaped.isEmpty()) null else "" + escaped + ""
        }.joinToString("")

    // ── HTML: a lightweight reader that splits the source into tags, text and entities.

    private sealed interface Node
    private class Text(val text: String) : Node
    private class Element(val name: String, val attrs: String, val children: MutableList<Node> = mutableListOf()) : Node {
        fun attr(key: String): String {
            val m = Regex("" + key + "").find(attrs)
            val raw = m?.let { it.groupValues[2].ifEmpty { it.groupValues[3].ifEmpty { it.groupValues[4] } } }
            return if (raw == null) "" else decode(raw)
        }
    }

    private fun parse(html: String): Element {
        val root = Element("root", "")
        val stack = ArrayDeque<Element>()
        stack.add(root)

        fun closeOnTag(tag: String) {
            val idx = stack.indexOfLast { it.name == tag }
            if (idx > 0) repeat(stack.size - idx) { stack.removeLast() }
        }

        val pattern = Regex("")
        for (m in pattern.findAll(html)) {
            val name = m.groupValues[2].lowercase()
            if (m.value.startsWith("<!--")) continue
            if (name.isEmpty()) { stack.last().children.add(Text(decode(m.value))); continue }
            if (m.groupValues[1] == "/") { closeOnTag(name); continue }
            // Implied closings mirror a forgiving HTML parser so sloppy input still yields text.
            when (name) {
                "", "", "" -> if (stack.last().name == name) stack.removeLast()
                "", "" -> if (stack.last().name in setOf("", "")) stack.removeLast()
            }
            if (name == "") {
                val blocks = setOf("", "", "")
                val enclose = stack.asReversed().firstOrNull { it.name in blocks }
                if (enclose?.name == "") closeOnTag("")
            }
            val element = Element(name, m.groupValues[3])
            stack.last().children.add(element)
            if (name !in VOID && !m.groupValues[3].trimEnd().endsWith("/")) {
                stack.addLast(element)
                // Reject too-deep input before it recurses: bail to the literal plain-text path.
                if (stack.size > MAX_DEPTH) throw TooDeep()
            }
        }
        return root
    }

    internal fun decode(text: String): String =
        Regex("").replace(text) { m ->
            val body = m.groupValues[1]
            val code = when {
                body.startsWith("") || body.startsWith("") -> body.substring(2).toIntOrNull(16)
                body.startsWith("#") -> body.substring(1).toIntOrNull()
                else -> ENTITIES[body]
            }
            // Unknown or malformed numeric entities are left literal.
            if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else m.value
        }

    /** Escape literal text so it is never re-read as Markdown. */
    internal fun escape(text: String): String = text
        .replace("\\", "\\\\").replace("*", "\\*")
        .replace(Regex("^-"), "\\\\-")
        .replace(Regex(""), "\\\\+ ")
        .replace(Regex(""), "\\\\$1")
        .replace(Regex(""), "\\\\$1 ")
        .replace("`", "\\`")
        .replace(Regex(""), "")
        .replace("[", "\\[").replace("]", "\\]")
        .replace(Regex("^>"), "\\\\>")
        .replace("_", "\\_")
        .replace(Regex(""), "$1\\\\. ")

    /**
     * Walks the parsed tree, rebuilding Markdown. Code blocks are extracted out of the inline
     * stream first so the blockquote/list line-prefixer can never reach inside them.
     */
    private class Render {
        val codes = mutableListOf<String>()
        val raw = mutableListOf<String>()

        fun inline(nodes: List<Node>): String = nodes.joinToString("") { node ->
            when (node) {
                is Text -> escape(node.text.replace(Regex(""), " "))
                is Element -> when (node.name) {
                    "strong", "" -> {
                        val inner = inline(node.children).trim()
                        if (inner.isEmpty()) "" else "**$inner**"
                    }
                    "", "" -> { val inner = inline(node.children).trim(); if (inner.isEmpty()) "" else "*$inner*" }
                    "code" -> inlineCode(text(node))
                    "" -> {
                        var out = inline(node.children).trim()
                        val href = node.attr("href")
                        if (href.isNotEmpty()) out = "[$out]($href)"
                        out
                    }
                    "img" -> {
                        val src = node.attr("src")
                        if (src.isNotEmpty()) "![${node.attr("")}]($src)" else ""
                    }
                    "" -> "  \n"
                    "", "mark" -> "<${node.name}>${inline(node.children)}</${node.name}>"
                    else -> if (node.name in BLOCK) " ${blocks(listOf(node)).replace("\n", " ")} " else inline(node.children)
                }
            }
        }

        fun text(node: Node): String = when (node) {
            is Text -> node.text
            is Element -> node.children.joinToString("") { text(it) }
        }

        fun blocks(nodes: List<Node>): String {
            val result = StringBuilder()
            val run = mutableListOf<Node>()
            fun flush() {
                val text = inline(run).trim()
                if (text.isNotEmpty()) result.append("\n\n").append(text).append("\n\n")
                run.clear()
            }
            for (node in nodes) {
                if (node is Element && node.name in BLOCK && node.name != "") {
                    flush(); result.append(block(node))
                } else {
                    run.add(node)
                }
            }
            flush()
            return result.toString()
        }

        fun block(e: Element): String = when (e.name) {
            "" -> ""
            "", "", "", "", "", "" -> {
                val text = inline(e.children).trim()
                if (text.isEmpty()) "" else "\n\n" + "#".repeat(e.name[1].digitToInt()) + " " + text.replace(Regex(""), " ") + "\n\n"
            }
            "", "" -> "\n\n" + list(e) + "\n\n"
            "blockquote" -> {
                val inner = blocks(e.children).trim()
                "\n\n" + inner.replace(Regex(""), "\n\n").lines().joinToString("\n") { ("> $it").trimEnd() } + "\n\n"
            }
            "" -> {
                val token = "" + codes.size + ""
                val text = text(e).trimEnd(' ', '\t', '\n')
                raw.add(text)
                // The block is held out as a token and put back in fromHtml.
                codes.add("" + text + "")
                token
            }
            "table" -> {
                var caption = ""
                for (child in e.children) {
                    if (child is Element && child.name == "caption") {
                        caption = inline(child.children).trim() + "\n\n"
                        break
                    }
                }
                "\n\n$caption" + table(e) + "\n\n"
            }
            else -> blocks(e.children) // unknown wrappers keep their rendered children, no prefix
        }

        fun list(e: Element): String {
            var counter = e.attr("start").toIntOrNull() ?: 1
            val items = e.children.filterIsInstance<Element>().filter { it.name == "" }
            return items.joinToString("\n") { li ->
                val marker = if (e.name == "") "${counter++}. " else "- "
                val body = blocks(li.children).trim().replace(Regex(""), "\n").lines()
                    .mapIndexed { idx, line -> if (idx != 0 && line.isNotEmpty()) "    $line" else line }
                marker + body.joinToString("\n")
            }
        }

        private fun cellText(content: String): String {
            val prose = content.trim()
            val parts = prose.split(Regex(""))
            val codes = Regex("")
                .findAll(prose).map { inlineCode(raw[it.groupValues[1].toInt()], true) }.toList()
            return parts.mapIndexed { i, part -> part.replace("|", "\\|").replace("\n", " ") + codes.getOrElse(i) { "" } }.joinToString("").trim()
        }

        fun table(e: Element): String {
            fun rows(element: Element): List<Element> =
                element.children.filterIsInstance<Element>().flatMap {
                    when (it.name) {
                        "" -> listOf(it)
                        "thead", "tbody", "tfoot" -> rows(it)
                        else -> emptyList()
                    }
                }

            val table = rows(e).map { tr ->
                tr.children.filterIsInstance<Element>().filter { it.name in setOf("", "") }
                    .map { cellText(inline(it.children)) }
            }.filter { it.isNotEmpty() }
            if (table.isEmpty()) return ""
            val width = table.maxOf { it.size }
            fun line(cols: List<String>) = "| " + (0 until width).joinToString(" | ") { cols.getOrElse(it) { "" } } + " |"
            val rows = listOf(line(table.first()), "|" + " --- |".repeat(width)) + table.drop(1).map { line(it) }
            return rows.joinToString("\n")
        }

        companion object {
            /**
             * Inline code span fenced by one more backtick than the longest run inside it. A pipe is
             * escaped only inside table cells, where it would otherwise split columns before
             * code-span parsing.
             */
            fun inlineCode(code: String, cell: Boolean = false): String {
                val flattened = code.replace(Regex(""), " ").trim()
                val safe = if (cell) flattened.replace("|", "\\|") else flattened
                val longestRun = Regex("`+").findAll(safe).maxOfOrNull { it.value.length } ?: 0
                val fence = "`".repeat(longestRun + 1)
                return if (fence.length > 1) "$fence $safe $fence" else "`$safe`"
            }
        }
    }

    fun fromHtml(html: String): String {
        val render = Render()
        val out = render.blocks(parse(html).children)
        val joined = out.replace(Regex(""), "\n\n")
            .replace(Regex(""), "\n\n").trim()
        val restored = joined.replace(Regex("")) { m ->
            render.codes[m.groupValues[2].toInt()].lines().joinToString("\n") { line ->
                val marker = m.groupValues[1] + line
                if (line.isEmpty()) marker.trimEnd() else marker
            }
        }
        return restored
            .replace(Regex("")) { Render.inlineCode(render.raw[it.groupValues[1].toInt()]) }
            .replace("", "")
    }
}
