/*
 * Each node instance is its own key in the steady map, so many nodes can coexist there. Every new
 * global positioning overwrites that node's entry with its latest window bounds.
 */
package com.alrerix.android.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.GlobalPositionAwareModifierNode
import androidx.compose.ui.node.currentValueOf

/// Records this node's bounds in the window into the shell's place-transition state, and
/// drops them again when detached.
internal class SteadyNode : Modifier.Node(), GlobalPositionAwareModifierNode, CompositionLocalConsumerModifierNode {
  private var places: PlaceTransitionState? = null

  override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
    // If no PlaceTransitionState is provided, nothing is recorded.
    val transition = currentValueOf(LocalShellPlaces) ?: return
    // The state is kept here so that onDetach can remove this entry without reading the
    // composition local again.
    places = transition
    transition.steady[this] = coordinates.boundsInWindow()
  }

  override fun onDetach() {
    places?.steady?.remove(this)
    places = null
  }
}
