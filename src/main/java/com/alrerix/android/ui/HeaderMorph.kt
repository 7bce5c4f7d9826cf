/*
 * Holds the screen geometry for a header that morphs between an expanded and a collapsed action
 * rect. The two rects and the label are Compose state, so composables that read them redraw when
 * they are captured. The slot coordinates, fraction and tonal flag are plain fields. Because
 * fraction is a lambda, each read of moving samples the current morph position.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Captured on-screen geometry for the morphing header: the expanded and collapsed
 * endpoints, the label shown in both, and the current morph fraction.
 */
internal class HeaderMorph {
    /** Expanded action rect — the morph starting point. */
    var expanded by mutableStateOf<Rect?>(null)
    /** Collapsed action rect — the compact morph endpoint. */
    var collapsed by mutableStateOf<Rect?>(null)
    /** Label shown in both endpoints. Empty until set. */
    var label by mutableStateOf("")
    /** Layout coordinates of the expanded slot. */
    var expandedSlot: LayoutCoordinates? = null
    /** Layout coordinates of the collapsed slot. */
    var collapsedSlot: LayoutCoordinates? = null
    /** Supplies the current morph fraction, 0 = expanded, 1 = collapsed. */
    var fraction: () -> Float = { 0f }
    /** Whether a tonal treatment is in effect. */
    var tonal: Boolean = false

    /**
     * True only once both endpoint rects have been captured; moving also depends on this.
     */
    val ready get() = expanded != null && collapsed != null

    /** Morphing right now: both endpoints known and the fraction strictly between 0 and 1. */
    val moving: Boolean get() = ready && fraction().let { it > 0f && it < 1f }
}
