/*
 * Creates a ListEntranceNode for each item. update does nothing, so a node keeps the entrance and
 * index it was created with.
 */
package com.alrerix.android.ui

import androidx.compose.ui.node.ModifierNodeElement

internal data class ListEntranceElement(
    val entrance: ListEntrance,
    val index: Int,
) : ModifierNodeElement<ListEntranceNode>() {
    override fun create(): ListEntranceNode = ListEntranceNode(entrance, index)

    override fun update(node: ListEntranceNode) = Unit
}
