/*
 * Decodes a cover image and caches it under the given key, returning success or failure.
 */
package com.alrerix.android.ui

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

/**
 * If decoding throws, put is skipped, nothing is cached and the Result holds the exception.
 */
internal fun loadCoverImageResult(context: Context, src: String, maxWidth: Int, key: String): Result<ImageBitmap> = runCatching {
  val bitmap = loadCoverBitmap(context, src, maxWidth)
  coverBitmaps.put(key, bitmap)
  bitmap
}
