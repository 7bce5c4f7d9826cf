/*
 * Opens an incoming document for display: it copies it to a local file, picks a loader by document
 * kind with parsing on the IO dispatcher, and builds a DocView whose text, editability and flag
 * depend on that kind. The view is then adjusted for blank text and lock state, passed to setView,
 * and the caller's flag is set.
 */
package com.alrerix.android.documents

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads [doc] into a local file, builds its [DocView] by document kind,
 * applies the editability and lock state, shows it and marks [opened].
 */
internal suspend fun DocumentsViewModel.openDocument(doc: IncomingDoc, opened: Ref.BooleanRef) {
    // Every branch below reads from this local copy, never from the document's uri.
    val file = local(doc)
    val view = when (doc.type.kind) {
        DocKind.PDF -> {
            val key = withContext(Dispatchers.IO) { documentKey(file) }
            // Only the PDF branch passes its view through openPdf; the other branches build
            // DocView directly.
            openPdf(DocView(doc = doc, pdf = true, key = key), null)
        }
        // Text-like file opened locally: the field is the file text as read,
        // the flag is computed from the file itself.
        DocKind.LOCAL_TEXT -> {
            val raw = readText(file)
            val flag = withContext(Dispatchers.IO) { hasTextEncoding(file) }
            DocView(doc = doc, markdown = raw, editable = true, inPlace = flag)
        }
        // A table is parsed locally into sheets; no estimate or conversion.
        DocKind.TABLE -> {
            val (result, csv) = readTextAndTables(this@openDocument, file, doc)
            // warn runs only when cutNotice returns a notice, and it gets true if any parsed sheet
            // reports truncation.
            cutNotice(csv.any { it.truncated })?.let(::warn)
            DocView(
                doc = doc,
                markdown = sheetsMarkdown(csv, true),
                editable = true,
                inPlace = withContext(Dispatchers.IO) { hasTextEncoding(file) },
                source = result,
            )
        }
        DocKind.SHEET -> {
            val sheets = readOpenTables(this@openDocument, doc, file)
            cutNotice(sheets.any { it.truncated })?.let(::warn)
            DocView(doc = doc, markdown = sheetsMarkdown(sheets, true), editable = true, inPlace = false)
        }
        DocKind.SLIDES -> {
            val shown = readSlides(file)
            cutNotice(shown.truncated)?.let(::warn)
            DocView(doc = doc, markdown = slidesMarkdown(shown.slides), editable = true, inPlace = false)
        }
        else -> {
            // Refuse a protected file before estimating it.
            val inspected = inspection(doc, file)
            // Throwing here skips setView and leaves opened unchanged, so the caller does not see
            // the document as opened.
            if (inspected.encrypted) throw ConvertException(ConvertFailure.Protected)
            val estimate = estimateConversion(this@openDocument, file, doc)
            val text = ServiceMarkdown.of(estimate.text, estimate.richHtml)
            val media = inspection(doc, file)
            DocView(
                doc = doc,
                conversion = estimate,
                markdown = text,
                inspection = media,
                // A result that still needs OCR is not editable.
                editable = !estimate.needsOcr,
                inPlace = false,
            )
        }
    }
    // Only non-blank text stays editable; the lock state comes from DocumentLocks.
    val lockedDoc = DocumentLocks.locked(ctx, doc.uri.toString())
    // For example, a converted file with needsOcr false but blank text ends up not editable;
    // editable is only kept or cleared here, never turned on.
    this.view = view.copy(editable = view.editable && view.text.isNotBlank(), editLocked = lockedDoc)
    // Set only after setView, so any exception above leaves it unchanged.
    opened.element = true
}
