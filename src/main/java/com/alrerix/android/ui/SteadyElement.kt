/*
 * Modifier element that attaches a SteadyNode; it carries no data, so one instance serves every
 * element that stays in place while places change.
 */
package com.alrerix.android.ui

import androidx.compose.ui.node.ModifierNodeElement

/** Attaches a [SteadyNode], which records the element's window bounds as steady. */
internal data object SteadyElement : ModifierNodeElement<SteadyNode>() {
    override fun create(): SteadyNode = SteadyNode()

    /** The node reads its bounds itself, so there is nothing to push into it. */
    override fun update(node: SteadyNode) = Unit
}
