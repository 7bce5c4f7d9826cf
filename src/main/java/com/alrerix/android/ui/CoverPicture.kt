/*
 * Builds and reads framed cover strings and encodes picked pictures. cover decodes a content Uri
 * downsampled by a power of two, scales it down to maxWidth, compresses it to a JPEG data URL and
 * wraps it with frame. aspect reads the fourth header value back. avatar hands its decoded bitmap
 * to AvatarCodec.
 */
package com.alrerix.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.min

/**
 * Cover pictures carry their framing with them: a cover is a `wa-cover:v1:`
 * header listing `zoom,x,y` (normalized slider values) and an optional crop
 * aspect, followed by `|` and the picture source (a JPEG data URL for picked
 * pictures).
 */
object CoverPicture {
    private const val PREFIX = "wa-cover:v1:"

    /**
     * Decodes, downsamples to at most [maxWidth] wide and embeds a picked
     * cover with a centered 1x frame and the picture's aspect.
     */
    fun cover(context: Context, uri: Uri, maxWidth: Int = 1280): String {
        val bitmap = decode(context, uri, maxWidth)
        val scale = min(1f, maxWidth.toFloat() / bitmap.width)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }
        return frame(dataUrl(scaled, 82), 1f, 0.5f, 0.5f, scaled.width.toFloat() / scaled.height.coerceAtLeast(1))
    }

    /** Identity avatars, encoded at [size]. */
    fun avatar(context: Context, uri: Uri, size: Int = 128): String =
        AvatarCodec.encode(decode(context, uri, size * 2), size)

    fun frame(src: String, zoom: Float, x: Float, y: Float, aspect: Float? = null): String {
        // Clamps the value, prints four decimals in US locale, then drops trailing zeros and the
        // dot, so 1f gives "1" and 4/3 gives "1.3333".
        fun clampedText(value: Float, min: Float, max: Float): String =
            "%.4f".format(Locale.US, value.coerceIn(min, max)).trimEnd('0').trimEnd('.')
        val values = listOf(
            clampedText(zoom, 1f, 4f),
            clampedText(x, 0f, 1f),
            clampedText(y, 0f, 1f),
        ) + listOfNotNull(aspect?.takeIf { it.isFinite() && it > 0f }?.let { clampedText(it, 0.01f, 100f) })
        return "${PREFIX}${values.joinToString(",")}|$src"
    }

    fun aspect(value: String): Float? {
        if (!value.startsWith(PREFIX)) return null
        // The header runs from the prefix to the first '|'. With no '|' it is empty, and the
        // result is null.
        return value.substring(PREFIX.length, value.indexOf('|').coerceAtLeast(PREFIX.length))
            .split(',').getOrNull(3)?.toFloatOrNull()
    }

    /** Whether [text] is an absolute http(s) address. */
    fun isAddress(text: String): Boolean = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(text.trim())

    private fun decode(context: Context, uri: Uri, maxWidth: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // The power-of-two sample keeps doubling while the halved shorter side still reaches
        // maxWidth. A 4000x3000 picture at 1280 stops at 2 and decodes 2000x1500, which cover then
        // scales to 1280x960.
        while (min(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxWidth) sample *= 2
        // Each pass opens a fresh stream because decoding consumes it. A stream that cannot open,
        // or a failed decode, throws IllegalArgumentException.
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: IllegalArgumentException("image_decode").let { throw it }
        // If the stream cannot open, the orientation stays normal.
        val orientation = context.contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } ?: ExifInterface.ORIENTATION_NORMAL
        return AvatarCodec.upright(decoded, orientation)
    }

    private fun dataUrl(bitmap: Bitmap, quality: Int): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        // NO_WRAP keeps the base64 on one line inside the data URL.
        return "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }
}
