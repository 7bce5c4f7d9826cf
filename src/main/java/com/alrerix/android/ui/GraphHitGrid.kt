/*
 * Buckets each entry of at by its node's grid cell once at construction; find then scans only the
 * cells near a query point and returns the nearest entry within hit distance.
 */
package com.alrerix.android.ui

import androidx.compose.ui.geometry.Offset
import com.alrerix.android.graph.GraphPositions
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max

/**
 * Uniform grid over node positions so a hit test only checks nearby cells.
 * Each bucket holds indices into [at] whose node falls in that cell.
 */
internal class GraphHitGrid(
    private val positions: GraphPositions,
    private val at: IntArray,
    private val radius: FloatArray,
) {
    private val cell = 24f * 2f
    private val buckets = HashMap<Long, MutableList<Int>>()

    /**
     * Packs the cell column into the high 32 bits and the row into the low 32 bits; the mask stops
     * a negative row, such as y = -10 giving row -1, from overwriting the column.
     */
    private fun key(x: Float, y: Float): Long =
        (floor(x / cell).toLong() shl 32) or (floor(y / cell).toLong() and 0xFFFFFFFFL)

    init {
        for (i in at.indices) {
            // Entries with a negative node index are never bucketed, so find never returns them.
            if (at[i] < 0) continue
            buckets.getOrPut(key(positions.x[at[i]], positions.y[at[i]])) { ArrayList(2) }.add(i)
        }
    }

    /** Nearest entry whose node lies within max(radius, [tolerance]) of [world];
     *  on equal distance the first one found wins. */
    fun find(world: Offset, tolerance: Float): Int? {
        // With 48-unit cells and tolerance 0, reach is ceil(24 / 48) = 1, so find scans a 3×3
        // block of cells.
        val reach = ceil((24f + tolerance) / cell).toInt()
        val cx = floor(world.x / cell).toLong()
        val cy = floor(world.y / cell).toLong()
        var best: Int? = null
        var bestDist = Float.MAX_VALUE
        for (ox in -reach..reach) for (oy in -reach..reach) {
            val bucket = buckets[((cx + ox) shl 32) or ((cy + oy) and 0xFFFFFFFFL)] ?: continue
            for (i in bucket) {
                val n = at[i]
                val d = hypot(positions.x[n] - world.x, positions.y[n] - world.y)
                if (d <= max(radius[i], tolerance) && d < bestDist) {
                    bestDist = d; best = i
                }
            }
        }
        return best
    }
}
