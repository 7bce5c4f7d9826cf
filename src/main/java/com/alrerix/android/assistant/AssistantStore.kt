/*
 * Stores text as numbered chunks under its hash and reads them back with integrity checks. putText
 * splits the text, writes the chunks, then rereads them through text, so each write is verified
 * before its reference is returned.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.BodyCodec

class AssistantStore(val db: AssistantDatabase) {
    val dao = db.dao()

    fun putText(text: String): String {
        val ref = BodyCodec.hash(text)
        val parts = mutableListOf<AssistantPart>()
        var start = 0
        var index = 0
        // Always stores at least one part, so empty text round-trips too.
        while (true) {
            // A 70000-char text with no split surrogates yields parts of 32000, 32000 and 6000
            // chars.
            var end = (start + 32000).coerceAtMost(text.length)
            // Keep surrogate pairs within one part.
            if (end < text.length && end > start && Character.isHighSurrogate(text[end - 1])) {
                end--
            }
            parts += AssistantPart(ref, index++, text.substring(start, end))
            if (end >= text.length) {
                dao.parts(parts)
                check(text(ref) == text)
                return ref
            }
            start = end
        }
    }

    fun text(ref: String): String {
        val parts = dao.parts(ref)
        check(parts.isNotEmpty())
        // Parts must come back in index order starting at 0 with no gaps, or this throws
        // IllegalStateException.
        parts.forEachIndexed { expected, part -> check(expected == part.partIndex) }
        val text = parts.joinToString(separator = "") { it.text }
        // Rehashing the joined text catches a corrupted or mismatched chunk.
        check(BodyCodec.hash(text) == ref)
        return text
    }

    /**
     * Replaces the text held under ref, which only one row may hold: the old parts are deleted and
     * the new text is stored under its own hash, whose ref is returned.
     */
    fun updateText(ref: String, text: String): String {
        dao.deleteText(ref)
        return putText(text)
    }
}
