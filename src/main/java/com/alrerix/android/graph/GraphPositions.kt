/*
 * Holds simulated coordinates as parallel arrays indexed like ids, with a lookup from id to row.
 * bounds gives the bounding box over those rows.
 */
package com.alrerix.android.graph

import kotlin.math.max
import kotlin.math.min

/**
 * Simulation positions with an `id → index` lookup.
 */
class GraphPositions(
    val ids: List<String>,
    val x: FloatArray,
    val y: FloatArray,
) {
    /**
     * If an id repeats, associate keeps its last row.
     */
    val index: Map<String, Int> = ids.withIndex().associate { (i, id) -> id to i }

    companion object {
        val empty = GraphPositions(emptyList(), FloatArray(0), FloatArray(0))
    }

    /** [minX, minY, maxX, maxY] over all simulated rows. */
    fun bounds(): FloatArray {
        // With no rows, returns a fixed 200-by-200 box centred on the origin instead of the
        // infinite sentinels.
        if (ids.isEmpty()) return floatArrayOf(-100f, -100f, 100f, 100f)
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in ids.indices) {
            minX = min(minX, x[i]); minY = min(minY, y[i])
            maxX = max(maxX, x[i]); maxY = max(maxY, y[i])
        }
        return floatArrayOf(minX, minY, maxX, maxY)
    }
}
