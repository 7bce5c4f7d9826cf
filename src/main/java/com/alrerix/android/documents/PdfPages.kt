/*
 * A closeable page count, plus suspending rendering of one page at a given width, which may return
 * null.
 */
package com.alrerix.android.documents

import android.graphics.Bitmap
import java.io.Closeable

interface PdfPages : Closeable {
  val count: Int
  suspend fun render(index: Int, width: Int): Bitmap?
}
