/*
 * Positions the popup from the anchor and popup sizes alone, clamping both axes to the window.
 */
package com.alrerix.android.ui

import androidx.compose.material3.DropdownMenuPopupPositionProvider
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection

/** Anchors the popup above (and right-aligned to) its trigger, growing from its bottom-right corner. */
private object AboveAnchor : DropdownMenuPopupPositionProvider {
    override val transformOrigin: TransformOrigin = TransformOrigin(1f, 1f)

    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Right edges align, then x is kept inside the window. For example, anchor right 300,
        // width 200 and window 1080 give 100, and a popup wider than the window gets 0.
        val x = (anchorBounds.right - popupContentSize.width)
            .coerceIn(0, maxOf(0, windowSize.width - popupContentSize.width))
        // With too little room above, y stops at 0 and the popup covers the anchor.
        val y = (anchorBounds.top - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}
