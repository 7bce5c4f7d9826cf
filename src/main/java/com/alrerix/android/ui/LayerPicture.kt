/*
 * A Picture recorded from a graphics layer, so the layer can be turned into a bitmap with
 * Bitmap.createBitmap(Picture) (API 28 and later).
 */
package com.alrerix.android.ui

import android.graphics.Picture
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/** The picture of [layer] at its own size, drawn with [density]. */
internal class LayerPicture(layer: GraphicsLayer, density: Density) : Picture() {
    init {
        val size = layer.size
        val canvas = beginRecording(size.width, size.height)
        try {
            CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(canvas), Size(size.width.toFloat(), size.height.toFloat())) {
                drawLayer(layer)
            }
        } finally {
            endRecording()
        }
    }
}
