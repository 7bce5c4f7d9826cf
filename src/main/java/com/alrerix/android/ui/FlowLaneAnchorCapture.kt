/*
 * Stores a tile's latest layout coordinates in the single-slot array shared by the reader and the
 * drag classes.
 */
package com.alrerix.android.ui

import androidx.compose.ui.layout.LayoutCoordinates

// Captures a tile's layout coordinates into the placed slot when positioned.
internal class FlowLaneAnchorCapture(private val placed: Array<LayoutCoordinates?>) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        placed[0] = it
    }
}
