/*
 * Fades and slides a list item into place. On attach, an accepted item resets progress to 0, waits
 * a delay based on its index, then animates to 1. During placement, a layer reads progress to set
 * alpha and offset.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints
import kotlinx.coroutines.launch
import kotlin.ranges.coerceIn

internal class ListEntranceNode(
    private val entrance: ListEntrance,
    private val index: Int,
) : Modifier.Node(), LayoutModifierNode {
    /**
     * Starts at 1 so items that are not accepted show fully opaque and unshifted.
     */
    private val progress = Animatable(1f)

    override fun onAttach() {
        if (!entrance.accepts(index)) return
        coroutineScope.launch {
            progress.snapTo(0f)
            val started = withFrameMillis { it }
            // Stagger the start by 30 ms per item.
            while (withFrameMillis { it } - started < index * Motion.EntranceStepMillis) Unit
            progress.animateTo(1f, Motion.spatial())
        }
    }

    override fun MeasureScope.measure(measurable: Measurable, constraints: Constraints): MeasureResult {
        val placeable = measurable.measure(constraints)
        val rise = with(this) { Motion.EntranceRise.toPx() }
        return layout(placeable.width, placeable.height) {
            // Because progress is read inside the layer block, alpha and translation update as it
            // changes, without measuring again.
            placeable.placeWithLayer(0, 0) {
                val value = progress.value
                alpha = value.coerceIn(0f, 1f)
                // At progress 0 the item is offset by the full entranceRise in pixels; at 1 it
                // sits in place.
                translationY = (1f - value) * rise
            }
        }
    }
}
