/*
 * Records the window rectangle and pixel corner radius of the element it is attached to whenever a
 * press arrives, and hands them to PlaceOrigins. onPlaced keeps the latest layout coordinates, and
 * onPointerEvent reads them on the Initial pass, before descendants see the press.
 */
package com.alrerix.android.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.node.LayoutAwareModifierNode
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.node.requireDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize

/**
 * Records the window bounds of the touched row on the initial pass of a press, so a Place
 * transition can start from it.
 */
internal class PlaceOriginNode(
    var key: Any,
    var corner: Dp,
) : Modifier.Node(), PointerInputModifierNode, LayoutAwareModifierNode {
    /**
     * Null until the first placement, so a press before layout records nothing.
     */
    private var coordinates: LayoutCoordinates? = null

    override fun onPlaced(coordinates: LayoutCoordinates) {
        this.coordinates = coordinates
    }

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize,
    ) {
        if (pass != PointerEventPass.Initial || pointerEvent.type != PointerEventType.Press) return
        // Detached coordinates are skipped, so boundsInWindow is only read while the node is in
        // the tree.
        val coordinates = coordinates?.takeIf { it.isAttached } ?: return
        // Converts dp to px with the node's density, e.g. 12.dp at density 2 gives 24f.
        val corner = with(requireDensity()) { corner.toPx() }
        PlaceOrigins.touched(key, coordinates.boundsInWindow(), corner)
    }

    override fun onCancelPointerInput() = Unit
}
