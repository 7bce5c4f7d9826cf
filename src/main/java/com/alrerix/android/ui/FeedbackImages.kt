/*
 * Prepares a picked image for a feedback report: only still image types are taken, the picture is
 * decoded with sampling, scaled so its longer side is at most 1600 px and re-encoded as JPEG at
 * quality 85. A type that is not an image raises Rejected; unreadable bytes raise
 * IllegalStateException("image_unreadable").
 */
package com.alrerix.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max

object FeedbackImages {
    private const val MAX_SIDE = 1600

    /** Image types a report accepts. */
    private val TYPES = setOf("image/jpeg", "image/png", "image/webp", "image/heic", "image/heif")

    /** The picked file is not an accepted image type. */
    class Rejected(type: String?) : IllegalArgumentException("image_type:$type")

    /** JPEG bytes for the image at [uri], downscaled to [MAX_SIDE] on its longer side. */
    fun prepare(context: Context, uri: Uri): ByteArray {
        val type = context.contentResolver.getType(uri)
        // A provider that names no type is let through; the decode below still has to succeed.
        if (type != null && type !in TYPES) throw Rejected(type)
        val open = { context.contentResolver.openInputStream(uri) ?: error("image_unreadable") }
        return compress(open)
    }

    /** The open is called once per pass: bounds detection, then decode. */
    private fun compress(open: () -> InputStream): ByteArray {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("image_unreadable")
        // Largest power-of-two divisor that still yields at least MAX_SIDE.
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = open().use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("image_unreadable")
        // Images already at or under MAX_SIDE keep their size and are never upscaled.
        val ratio = MAX_SIDE.toFloat() / max(decoded.width, decoded.height)
        val bitmap = if (ratio < 1f) Bitmap.createScaledBitmap(
            decoded, (decoded.width * ratio).toInt(), (decoded.height * ratio).toInt(), true,
        ) else decoded
        val stream = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) error("image_unreadable")
        return stream.toByteArray()
    }
}
