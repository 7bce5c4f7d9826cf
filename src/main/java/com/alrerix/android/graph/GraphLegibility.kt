/*
 * Decides which node labels get drawn and how strongly nodes and halos are painted. The zoom scale
 * maps to a degree threshold that competes() combines with focus, nearness and grouping. order()
 * ranks the candidates, and place() packs their boxes through one fresh GraphLabelPlacer per call.
 * Prominence flows from topDegree() into weight(), whose 0–1 result drives nodeAlpha(),
 * haloAlpha() and haloRadius().
 */
package com.alrerix.android.graph

import kotlin.math.sqrt
import kotlin.text.Regex

/**
 * Shape of readable labels: which ones deserve pixels, where they may fall, and what their material
 * is.
 */
internal object GraphLegibility {
    /** Degree a label must reach to be drawn at a given zoom. */
    fun minLabelDegree(scale: Float): Int = when {
        // Thresholds are tried from the highest scale down and the first match wins, so a scale of
        // 1.0 skips 1.6 and 1.1 and requires degree 4.
        scale >= 1.6f -> 0
        scale >= 1.1f -> 2
        scale >= 0.75f -> 4
        scale >= 0.45f -> 7
        else -> 12
    }

    /**
     * A label competes for space when its node is focused or near, when its labels are toggled as a
     * group, or when its degree clears the threshold for the current zoom.
     */
    fun competes(
        degree: Int,
        scale: Float,
        focused: Boolean = false,
        near: Boolean = false,
        grouped: Boolean = false,
    ): Boolean = focused || near || grouped || degree >= minLabelDegree(scale)

    /**
     * Draw order: ascending rank, nodes without a rank last, then higher degree first.
     */
    fun order(degree: IntArray, rank: (Int) -> Int?): List<Int> =
        degree.indices.sortedWith(compareBy<Int> { rank(it) ?: Int.MAX_VALUE }.thenByDescending { degree[it] })

    /**
     * Greedy placement of the label boxes, clipped against `viewport` when one is given. Indices in
     * `forced` are handed to the placer as forced. Returns the accepted indices in input order.
     */
    fun place(
        boxes: List<GraphLabelBox>,
        forced: Set<Int> = emptySet<Int>(),
        viewport: GraphLabelBox? = null,
    ): List<Int> {
        // Boxes go to this single placer in list order, so earlier boxes get the first claim on
        // space.
        val placer = GraphLabelPlacer(viewport)
        return boxes.indices.filter { index -> placer.place(boxes[index], index in forced) }
    }

    /**
     * Relative prominence of a node: the square root of its degree against the top degree, so a
     * node at the top degree weighs 1.
     */
    fun weight(degree: Int, maxDegree: Int): Float {
        // Guards the division: with no top degree, every node weighs 0.
        if (maxDegree <= 0) return 0f
        // Degrees above the top are clamped so they weigh 1; degree 4 against a top of 16 gives
        // sqrt(0.25) = 0.5.
        return sqrt(degree.coerceAtMost(maxDegree).toFloat() / maxDegree)
    }

    /** Degree of the thickest node that is not a tag. */
    fun topDegree(degree: IntArray, isTag: (Int) -> Boolean): Int {
        var top = 0
        // Starts at 0, so an empty array or one holding only tags yields 0, which weight() then
        // turns into 0 for every node.
        for (index in degree.indices) if (!isTag(index) && degree[index] > top) top = degree[index]
        return top
    }

    /**
     * Caption for a tag: `#` plus the trimmed title, with a zero-width space after each `:`, `_` or
     * `/` that is followed by more text, so the label may wrap there.
     */
    fun tagLabel(title: String): String = "#" + title.trim().replace(SOFT_TAG, "$1\u200B")

    /**
     * The lookahead leaves a trailing separator alone, so "a:b/" becomes "#a:", a zero-width
     * space, then "b/".
     */
    private val SOFT_TAG = Regex("([:_/])(?=.)")

    /** Lowest alpha a node is drawn with. */
    const val NODE_FLOOR: Float = 0.5f

    const val EDGE_DIM: Float = 0.07f

    const val EDGE_REST: Float = 0.2f

    /**
     * Maps weight 0..1 onto alpha 0.5..1, so weight 0.5 gives 0.75.
     */
    fun nodeAlpha(weight: Float): Float = NODE_FLOOR + weight * (1f - NODE_FLOOR)

    const val LABEL_WIDTH: Int = 132

    /** Weight below which a node gets no halo. */
    const val HALO_FROM: Float = 0.45f

    /**
     * Starts at 0.05 at the threshold and rises linearly to 0.22 at weight 1.
     */
    fun haloAlpha(weight: Float): Float =
        if (weight < HALO_FROM) 0f else 0.05f + (weight - HALO_FROM) * 0.17f / (1f - HALO_FROM)

    /**
     * The halo spans 1.8 times the radius at weight 0 and 3 times at weight 1.
     */
    fun haloRadius(radius: Float, weight: Float): Float = radius * (1.8f + weight * 1.2f)

    const val TAG_RING: Float = 0.108695656f
    const val TAG_CORNER: Float = 0.1923077f
    const val TAG_RING_ALPHA: Float = 0.85f

    /** Non-empty fields joined for a selected, non-synthetic node; empty otherwise. */
    fun detail(selected: Boolean, synthetic: Boolean, fields: () -> List<String>): String =
        if (!selected || synthetic) "" else fields().filter(String::isNotEmpty).joinToString(" · ")

    const val LABEL_HALO: Float = 3f
    const val LABEL_HALO_ALPHA: Float = 0.9f
}
