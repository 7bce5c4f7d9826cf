/*
 * Compose modifier element: create builds a PressScaleNode from scale, and update writes a changed
 * scale into the kept node's pressed field.
 */
package com.alrerix.android.ui

import androidx.compose.ui.node.ModifierNodeElement

/** Modifier element that creates and updates a [PressScaleNode] with the given scale. */
internal data class PressScaleElement(val scale: Float) : ModifierNodeElement<PressScaleNode>() {
  override fun create(): PressScaleNode = PressScaleNode(scale)

  override fun update(node: PressScaleNode) {
    node.pressed = scale
  }
}
