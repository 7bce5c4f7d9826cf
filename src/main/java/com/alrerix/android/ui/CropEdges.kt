/*
 * Holds a crop as four edge fractions. of reads them from JSON, clamps each one to 0..1, then
 * scales opposite pairs so at least 10% of each axis stays visible.
 */
package com.alrerix.android.ui

import org.json.JSONObject

// A video's crop: how far in from each edge the frame stops, as a fraction of
// that edge.
data class CropEdges(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 0f,
    val bottom: Float = 0f,
) {
    /**
     * Example: left 0.2 and right 0.3 leave 0.5 of the width.
     */
    val visibleWidth get() = 1f - left - right
    val visibleHeight get() = 1f - top - bottom

    fun json() = JSONObject()
        .put("left", left.toDouble()).put("top", top.toDouble())
        .put("right", right.toDouble()).put("bottom", bottom.toDouble())

    companion object {
        // Equals 1 minus the 0.9 cap that fit applies.
        const val MIN_VISIBLE = 0.1f

        private fun edge(o: JSONObject?, key: String): Float {
            // A null object or a missing key gives 0.
            val v = o?.optDouble(key, 0.0)?.toFloat() ?: return 0f
            // NaN and infinite values become 0. Other values are clamped to 0..1.
            return if (v.isFinite()) v.coerceIn(0f, 1f) else 0f
        }

        // Scales two opposite edges down so that together they crop at most 90%.
        private fun fit(a: Float, b: Float): Pair<Float, Float> {
            val sum = a + b
            if (sum <= 0.9f) return a to b
            // Keeps the ratio between the two edges. Example: 0.8 and 0.4 sum to 1.2, so they
            // become 0.6 and 0.3.
            return a * 0.9f / sum to b * 0.9f / sum
        }

        fun of(o: JSONObject?): CropEdges {
            val (l, r) = fit(edge(o, "left"), edge(o, "right"))
            val (t, b) = fit(edge(o, "top"), edge(o, "bottom"))
            return CropEdges(l, t, r, b)
        }
    }
}
