/*
 * Modifier element whose create builds a PlaceOriginNode and whose update pushes the current key
 * and corner into the node already in place.
 */
package com.alrerix.android.ui

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.unit.Dp

/** Attaches a [PlaceOriginNode] that records where the element for [key] was pressed. */
internal data class PlaceOriginElement(
    val key: Any,
    val corner: Dp,
) : ModifierNodeElement<PlaceOriginNode>() {
    override fun create(): PlaceOriginNode = PlaceOriginNode(key, corner)

    /**
     * Data-class equality decides whether Compose calls this, so a changed key or corner reaches
     * the live node without recreating it.
     */
    override fun update(node: PlaceOriginNode) {
        node.key = key
        node.corner = corner
    }
}
