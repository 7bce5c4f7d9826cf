/*
 * Describes a note's cover as either a numbered gradient swatch or an image with framing values.
 */
package com.alrerix.android.ui

// The visual identity of a note: one of the gradient swatches or a free-form image.
sealed interface NoteCover {
    /**
     * Nothing here bounds index to the seven-entry NoteCovers tables.
     */
    data class Gradient(val index: Int) : NoteCover
    data class Image(
        val src: String,
        val zoom: Float = 1f,
        val focalX: Float = 0.5f,
        val focalY: Float = 0.5f,
    ) : NoteCover
}
