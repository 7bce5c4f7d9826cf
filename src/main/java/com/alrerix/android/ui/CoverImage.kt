/*
 * Loads and draws note cover pictures. A cover's source (a data: URL or the account's media) is
 * decoded once, scaled down to the size asked for, and kept in a small in-memory cache, so the
 * cover frame, the cropper and the note header share one bitmap. CoverImage draws a picture
 * filling its box, zoomed around the cover's focal point.
 */
package com.alrerix.android.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decoded covers by "<size>:<source>", the most recently used kept. */
internal val coverBitmaps = LruCache<String, ImageBitmap>(24)

/**
 * Decodes the cover [src] no wider or taller than about [maxWidth] pixels (halving the sample
 * size until it fits). Throws when the source cannot be read or is no picture.
 */
internal fun loadCoverBitmap(context: Context, src: String, maxWidth: Int): ImageBitmap {
    val (file, _) = noteFileBytes(context, src)
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, bounds)
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("cover_unreadable")
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxWidth) sample *= 2
    val bitmap = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: throw IOException("cover_unreadable")
    return bitmap.asImageBitmap()
}

/**
 * The cover [src] at about [maxDimension] pixels: null while it loads, then its result. A cover
 * already in the cache is there at once.
 */
@Composable
internal fun rememberCoverImage(src: String, maxDimension: Int): Result<ImageBitmap>? {
    val context = LocalContext.current
    val key = "$maxDimension:$src"
    return produceState(coverBitmaps.get(key)?.let { Result.success(it) }, src, maxDimension) {
        value = coverBitmaps.get(key)?.let { Result.success(it) }
        if (value == null) value = withContext(Dispatchers.IO) { loadCoverImageResult(context, src, maxDimension, key) }
    }.value
}

/** Draws [bitmap] filling [modifier]'s box, framed by [cover]'s zoom and focal point. */
@Composable
internal fun CoverImage(bitmap: ImageBitmap, cover: NoteCover.Image, modifier: Modifier = Modifier) {
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = modifier.clipToBounds().graphicsLayer {
            scaleX = cover.zoom
            scaleY = cover.zoom
            transformOrigin = TransformOrigin(cover.focalX, cover.focalY)
        },
        contentScale = ContentScale.Crop,
        alignment = BiasAlignment(cover.focalX * 2f - 1f, cover.focalY * 2f - 1f),
    )
}
