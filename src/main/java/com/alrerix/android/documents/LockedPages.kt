/*
 * Wraps a draw function and a release callback as PdfPages, running renders one at a time on a
 * single IO worker. Release waits until any render already in progress finishes.
 */
package com.alrerix.android.documents

import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

open class LockedPages(override val count: Int, private val draw: (Int, Int) -> Bitmap?, private val release: () -> Unit) : PdfPages {
  private var closed = false
  var closing: Job? = null; private set
  private val lock = Mutex()
  private val worker = Dispatchers.IO.limitedParallelism(1)
  override suspend fun render(index: Int, width: Int): Bitmap? = withContext(worker) {
    // A render that is queued behind close sees closed set and throws renderer_closed instead of
    // drawing.
    lock.withLock { if (closed) error("renderer_closed") else draw(index, width) }
  }
  override fun close() {
    if (closing != null) return
    closing = CoroutineScope(Dispatchers.IO).launch {
      lock.withLock {
        closed = true
        release()
      }
    }
  }
}
