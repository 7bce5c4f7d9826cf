/*
 * An axis-aligned rectangle whose overlap test excludes boxes that only touch edges.
 */
package com.alrerix.android.graph

data class GraphLabelBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    fun overlaps(other: GraphLabelBox): Boolean =
        left < other.right && right > other.left && top < other.bottom && bottom > other.top
}
