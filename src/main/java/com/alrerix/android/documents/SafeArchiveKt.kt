/*
 * Parses XML parts of a SafeArchive with a pull parser. tags opens a part, builds a parser through
 * safeParser and walks its events to the end of the document. guardXml lets callers see an
 * UnsafeDocumentException from the counting stream even after the parser has wrapped it.
 */
@file:JvmName("SafeArchiveKt")

package com.alrerix.android.documents

import java.io.InputStream

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * Runs [block] and, when it fails, rethrows an [UnsafeDocumentException]
 * found among the first few wrapped causes (a parser may wrap it in an
 * [XmlPullParserException]), else the original exception.
 */
fun <T> guardXml(block: () -> T): T =
    try {
        block()
    } catch (e: Exception) {
        // Follows at most five links, using a parser exception's detail in place of its cause; a
        // parser error that wraps the size exception yields it at the second link.
        throw generateSequence<Throwable>(e) { (it as? XmlPullParserException)?.detail ?: it.cause }
            .take(5)
            .firstOrNull { it is UnsafeDocumentException } ?: e
    }

/**
 * Parser for markup from documents the user handed us: doctype processing is
 * off and any doctype is stripped from the stream before parsing.
 */
@Throws(XmlPullParserException::class)
internal fun safeParser(input: InputStream): XmlPullParser {
    val factory = XmlPullParserFactory.newInstance()
    factory.isNamespaceAware = false
    return factory.newPullParser().apply {
        setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false)
        setInput(NoDoctype(input.buffered()), "UTF-8")
    }
}

/**
 * Streams an XML part inside a [SafeArchive], calling [onTag] for each start
 * tag in order, then closes it. Does nothing when the part is absent.
 */
internal fun SafeArchive.tags(name: String, onTag: (XmlPullParser) -> Unit) {
    open(name)?.use { input ->
        val parser = safeParser(input)
        // A fresh parser reports START_DOCUMENT here, so the root start tag is reached through
        // next.
        var kind = parser.eventType
        while (kind != XmlPullParser.END_DOCUMENT) {
            // A callback that moves the parser forward also moves this loop forward.
            if (kind == XmlPullParser.START_TAG) onTag(parser)
            kind = parser.next()
        }
    }
}
