/*
 * Opens a PDF file read-only with PdfRenderer and gives LockedPages a page count, a per-page
 * render function and a release action. Each render opens a single page, draws it and closes it
 * again. Release closes the renderer first, and the finally block ensures the descriptor is closed
 * even if that fails. A SecurityException while opening becomes a PdfLockedException.
 */
package com.alrerix.android.documents

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.os.Build
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Pages rendered through Android's PdfRenderer: each page is opened, drawn on white at the
 * requested width (height kept in proportion, at most four times the width) and closed again.
 */
class RendererPages private constructor(
    descriptor: ParcelFileDescriptor,
    renderer: PdfRenderer
) : LockedPages(
    count = renderer.pageCount,
    draw = { index, width ->
        renderer.openPage(index).use { page ->
            val height = (width.toFloat() * page.height / page.width.coerceAtLeast(1)).toInt().coerceIn(1, width * 4)
            // The height keeps the page's aspect ratio. For example, width 1000 on a 612×792 page
            // gives 1294. coerceAtLeast guards against dividing by zero.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                // The page is drawn onto an opaque white background rather than onto transparent
                // pixels.
                it.eraseColor(Color.WHITE)
                page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    },
    release = { try { renderer.close() } finally { descriptor.close() } }
) {
    companion object {
        fun open(file: File, password: String? = null): RendererPages {
            val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            // The renderer never took ownership of the descriptor if construction fails, so every
            // catch branch closes it before rethrowing.
            return try {
                // PdfRenderer takes a password only from API 35 on.
                val renderer = if (password == null || Build.VERSION.SDK_INT < 35) PdfRenderer(descriptor)
                else PdfRenderer(descriptor, LoadParams.Builder().setPassword(password).build())
                RendererPages(descriptor, renderer)
            } catch (_: SecurityException) {
                descriptor.close()
                // passwordRequired is true only from API 35 on, the only case where a password can
                // actually be supplied.
                throw PdfLockedException(canUnlock = Build.VERSION.SDK_INT >= 35)
            } catch (error: Exception) {
                descriptor.close()
                throw error
            }
        }
    }
}
