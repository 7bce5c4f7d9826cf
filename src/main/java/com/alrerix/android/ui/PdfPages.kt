/*
 * Renders text onto A4 PDF pages: each block call lays its text out and starts on a fresh page,
 * page numbers run on across blocks, and finish writes the document.
 */
package com.alrerix.android.ui

import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import java.io.OutputStream

/**
 * Lays text out as PDF pages. StaticLayout breaks each block into lines, and every page is
 * clipped to whole lines, so no line is drawn on two pages. A page always takes at least
 * one line, even one taller than the page.
 *
 * Each page is taken from `budget`, which throws when it runs out.
 */
class PdfPages(private val budget: PdfPageBudget? = null) {
    private val width = 595 // A4 portrait, PostScript points
    private val height = 842
    private val margin = 56

    private val document = PdfDocument()
    private var number = 1

    fun block(text: CharSequence) {
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 11f
            color = Color.BLACK
        }
        val layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width - 2 * margin)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(2f, 1.15f)
            .build()

        // Text area per page: 842 − 112 = 730 points.
        val pageHeight = height - 2 * margin
        var line = 0 // the next line not yet drawn
        while (line < layout.lineCount) {
            val top = layout.getLineTop(line)
            var last = line
            // Adds lines while the page's span stays within 730; with 15-point lines, 48 fit (720)
            // and the 49th (735) starts the next page; the first line is always taken.
            while (last + 1 < layout.lineCount && layout.getLineBottom(last + 1) - top <= pageHeight) {
                last++
            }

            // Taken before startPage, so a throw leaves no page half open.
            budget?.take()
            val page = document.startPage(PdfDocument.PageInfo.Builder(width, height, number++).create())
            page.canvas.save()
            // Shifts the layout up by top so this page's first line lands at the top margin.
            page.canvas.translate(margin.toFloat(), (margin - top).toFloat())
            // Clips in layout coordinates to this page's lines only.
            page.canvas.clipRect(0, top, width - 2 * margin, layout.getLineBottom(last))
            layout.draw(page.canvas)
            page.canvas.restore()
            document.finishPage(page)

            line = last + 1
        }
    }

    /** Writes the document to `out` and frees it; `out` is left open. Call once. */
    fun finish(out: OutputStream) {
        try {
            document.writeTo(out)
        } finally {
            document.close()
        }
    }

    /**
     * Frees the document without writing it.
     */
    fun close() = document.close()
}
