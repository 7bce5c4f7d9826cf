/*
 * Holds decoded cover images in memory, evicting least recently used entries once their total
 * bytes exceed 16 MiB.
 */
package com.alrerix.android.ui

import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap

// Caché de portadas en memoria con tope por bytes (4 bytes por píxel ARGB).
internal class CoverBitmapCache : LruCache<String, ImageBitmap>(16 * 1024 * 1024) {
    /**
     * A 512x512 cover counts 1,048,576 bytes, so about sixteen fit.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int = value.width * value.height * 4
}
