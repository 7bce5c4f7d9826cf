/*
 * Turns encoded image bytes into a base64 JPEG data URL. The stream factory is opened twice: first
 * to read only the dimensions, then to decode at a sampled size. The bitmap is then scaled so its
 * longer side is at most 1600 px and compressed at quality 85. An unreadable image or a failed
 * encode raises IllegalStateException("image_unreadable").
 */
package com.alrerix.android.assistant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlin.math.max

/** Image attachment downscaling: images are decoded with sampling,
 *  capped at 1600 px on the longer side and re-encoded as a JPEG
 *  data URL. */
object AssistantImages {
    private const val MAX_SIDE = 1600

    /** data: URL for the given encoded image bytes. */
    fun dataUrl(bytes: ByteArray): String =
        dataUrl { ByteArrayInputStream(bytes) }

    /** The open is called once per pass: bounds detection, then decode. */
    fun dataUrl(open: () -> InputStream): String {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap and only fills outWidth and outHeight.
        open().use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) error("image_unreadable")
        // Largest power-of-two divisor that still yields >= MAX_SIDE,
        // so the decoder does not decode at full resolution.
        var sample = 1
        // For a 6000 px side, 6000/2 = 3000 is at least 1600, so the sample becomes 2; 6000/4 =
        // 1500 is below, so the loop stops and the decode is about 3000 px.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val decoded = open().use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inSampleSize = sample
            })
        } ?: error("image_unreadable")
        // For 3000 px the ratio is about 0.53, giving 1600 px; images already at or under 1600
        // keep their size and are never upscaled.
        val ratio = MAX_SIDE.toFloat() / max(decoded.width, decoded.height)
        val bitmap = if (ratio < 1f) Bitmap.createScaledBitmap(
            decoded, (decoded.width * ratio).toInt(), (decoded.height * ratio).toInt(), true
        ) else decoded
        val stream = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream)) error("image_unreadable")
        // NO_WRAP keeps the base64 on one line, as a data URL needs.
        return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
