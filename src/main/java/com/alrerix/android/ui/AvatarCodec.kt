/*
 * Turns profile pictures into the JPEG data URLs kept with the account, and those data URLs back
 * into images for the avatar. Pictures are turned upright from their EXIF orientation before they
 * are encoded.
 */
package com.alrerix.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import kotlin.math.min

object AvatarCodec {
    private const val PREFIX = "data:image/jpeg;base64,"

    /** Crops [bitmap] to its centred square, scales it to [size] pixels and encodes it as a data URL. */
    fun encode(bitmap: Bitmap, size: Int): String {
        val side = min(bitmap.width, bitmap.height)
        val square = Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
        val scaled = Bitmap.createScaledBitmap(square, size, size, true)
        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, stream)
        return PREFIX + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
    }

    /** The picture in [dataUrl], or null when it is blank or cannot be read. */
    fun decode(dataUrl: String): ImageBitmap? {
        if (dataUrl.isBlank()) return null
        return runCatching {
            val bytes = Base64.decode(dataUrl.substringAfter("base64,"), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        }.getOrNull()
    }

    /** [bitmap] rotated and mirrored as the EXIF [orientation] says, so it shows upright. */
    fun upright(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
