/*
 * Returns the coordinates last stored in the shared slot, or null before any capture.
 */
package com.alrerix.android.ui

import androidx.compose.ui.layout.LayoutCoordinates

// Reads the tile's captured layout coordinates.
internal class FlowLaneAnchorReader(private val placed: Array<LayoutCoordinates?>) : () -> LayoutCoordinates? {
    override fun invoke(): LayoutCoordinates? = placed[0]
}
