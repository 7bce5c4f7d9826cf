/*
 * Keeps accepted boxes in call order, so every later box must fit inside the viewport and miss all
 * earlier ones. A forced box is still stored, so later boxes must avoid it as well.
 */
package com.alrerix.android.graph

/**
 * Priority-ordered label placement: callers pass labels in priority order, the first
 * label gets its slot and later ones drop rather than overlap. [forced] bypasses the
 * viewport and conflict checks. A null [viewport] disables the in-frame test.
 */
class GraphLabelPlacer(private val viewport: GraphLabelBox? = null) {
    private val kept = ArrayList<GraphLabelBox>()

    fun place(box: GraphLabelBox, forced: Boolean = false): Boolean {
        if (!forced && viewport != null) {
            if (!(box.left >= viewport.left && box.right <= viewport.right &&
                    box.top >= viewport.top && box.bottom <= viewport.bottom)
            ) return false
        }
        // The check is a linear scan, so placing n labels costs O(n²) comparisons.
        if (!forced && kept.any { it.overlaps(box) }) return false
        kept.add(box)
        return true
    }

    val count: Int get() = kept.size
}
