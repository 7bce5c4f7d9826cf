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
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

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

/*
 * Lets the user frame an image cover by dragging it to move the focal point and using a slider to
 * set zoom, with a live preview. Zoom and focus are local state seeded from the cover and reset
 * whenever raw changes. Only the Apply button sends out a result: a framed cover value built from
 * the source, zoom, focus and an aspect ratio.
 */
@Composable
internal fun CoverFrameSheet(raw: String, cover: NoteCover.Image, onApply: (String) -> Unit) {
    val palette = LocalNotesPalette.current
    // Keyed on raw, so a new raw value reseeds zoom and focus from the cover and drops any
    // unapplied edits.
    var zoom by remember(raw) { mutableFloatStateOf(cover.zoom) }
    var focalX by remember(raw) { mutableFloatStateOf(cover.focalX) }
    var focalY by remember(raw) { mutableFloatStateOf(cover.focalY) }
    // Measured box size in pixels. It stays zero until the first layout, and the drag handler
    // skips updates until then.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    val bitmap = rememberCoverImage(cover.src, maxDimension = 1200)?.getOrNull()
    val hint = et("Arrastra la imagen para encuadrarla", "Drag the image to frame it")
    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(palette.alt)
                .onSizeChanged { boxSize = it }
                .semantics { contentDescription = hint }
                .testTag("cover-frame")
                .pointerInput(raw) {
                    // The gesture detector is restarted when raw changes, matching the reset of
                    // the state above.
                    detectDragGestures { change, drag ->
                        change.consume()
                        if (boxSize.width > 0 && boxSize.height > 0) {
                            // Focus moves against the drag, scaled by box size times zoom, so the
                            // image follows the finger. With a 400px width, zoom 2 and an 80px
                            // drag to the right, focalX drops by 80/800 = 0.1, from 0.5 to 0.4,
                            // and is clamped to 0..1.
                            focalX = (focalX - drag.x / (boxSize.width * zoom)).coerceIn(0f, 1f)
                            focalY = (focalY - drag.y / (boxSize.height * zoom)).coerceIn(0f, 1f)
                        }
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // With no bitmap, from a null result or a failed one, the frame stays an empty tinted
            // box.
            if (bitmap != null) {
                // The preview uses a fresh cover built from the live state, so edits show before
                // Apply.
                CoverImage(bitmap, NoteCover.Image(cover.src, zoom, focalX, focalY), Modifier.fillMaxSize())
            }
        }
        NText(hint, size = 12, color = palette.ter)
        // Zoom runs from 1 to 4, shown on the slider as 0..100.
        val percent = 100f * ((zoom - 1f) / 3f)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Symbol("zoom_in", size = 20, color = palette.sec)
            // The slider maps back from percent to zoom: 50 gives 50/100·3+1 = 2.5.
            LibrarySlider(
                value = percent,
                onValueChange = { zoom = it / 100f * 3f + 1f },
                onValueChangeFinished = { },
                modifier = Modifier.weight(1f).testTag("cover-zoom"),
            )
        }
        // Closing without Apply discards edits. The height is coerced to at least 1 so the
        // fallback aspect never divides by zero.
        PrimaryButton(
            et("Aplicar", "Apply"),
            modifier = Modifier.padding(bottom = 16.dp),
            onClick = {
                // Without an aspect in the raw value, fall back to the decoded bitmap's own dimensions.
                val aspect = CoverPicture.aspect(raw) ?: bitmap?.let { it.width.toFloat() / it.height.coerceAtLeast(1) }
                onApply(CoverPicture.frame(cover.src, zoom, focalX, focalY, aspect))
            },
        )
    }
}
