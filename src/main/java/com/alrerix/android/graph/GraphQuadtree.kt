/*
 * Builds a Barnes–Hut quadtree once from fixed position and mass arrays, then answers repulsion
 * queries per node. The constructor sizes a square root cell around all points and inserts each
 * index in turn. Every cell keeps a running mass and centre of mass. repulsion walks the tree and
 * treats a distant cell as one body at its centre of mass. A near cell is opened into its
 * children.
 */
package com.alrerix.android.graph

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Barnes–Hut quadtree for aggregating many-body repulsion. Degenerate identical
 * positions are capped by a max depth so a coincident cluster cannot recurse
 * forever.
 */
class GraphQuadtree(
    private val x: FloatArray,
    private val y: FloatArray,
    private val mass: FloatArray,
) {
    private class Cell(
        val cx: Float,
        val cy: Float,
        /** Half-width of the square cell. */
        val half: Float,
    ) {
        var children: Array<Cell>? = null
        var body: Int = -1 // index, or -1
        var comX = 0f
        var comY = 0f
        var mass = 0f
    }

    private val root: Cell

    init {
        var minX = Float.MAX_VALUE; var minY = Float.MAX_VALUE
        var maxX = -Float.MAX_VALUE; var maxY = -Float.MAX_VALUE
        for (i in x.indices) {
            minX = min(minX, x[i])
            minY = min(minY, y[i])
            maxX = max(maxX, x[i])
            maxY = max(maxY, y[i])
        }
        if (x.isEmpty()) { minX = 0f; minY = 0f; maxX = 1f; maxY = 1f }
        // The side is at least 1, so a single point or coincident points still get a cell of
        // nonzero size.
        val side = max(max(maxX - minX, maxY - minY), 1f)
        // The 2% margin pads the square so points on the box edge fall strictly inside the outer
        // quadrants.
        root = Cell((minX + maxX) / 2f, (minY + maxY) / 2f, side * 0.5f * 1.02f)
        for (i in x.indices) insert(root, i, 0)
    }

    private fun insert(cell: Cell, i: Int, depth: Int) {
        // update centre-of-mass aggregate
        val newMass = cell.mass + mass[i]
        // The centre of mass is updated on every cell along the descent, before any split. Each
        // ancestor therefore already aggregates the body.
        cell.comX = (cell.comX * cell.mass + x[i] * mass[i]) / newMass
        cell.comY = (cell.comY * cell.mass + y[i] * mass[i]) / newMass
        cell.mass = newMass

        if (cell.children == null && cell.body < 0) { cell.body = i; return }
        // At depth 24 the body stays counted in this cell's aggregate but is not stored in any
        // leaf.
        if (depth >= 24) return // identical position cap

        if (cell.children == null) {
            val h = cell.half / 2f
            cell.children = arrayOf(
                Cell(cell.cx - h, cell.cy - h, h),
                Cell(cell.cx + h, cell.cy - h, h),
                Cell(cell.cx - h, cell.cy + h, h),
                Cell(cell.cx + h, cell.cy + h, h),
            )
            // When a leaf splits, its resident body moves down first; then the incoming body is
            // placed in its own quadrant.
            val existing = cell.body
            cell.body = -1
            if (existing >= 0) child(cell, existing, depth)
        }
        child(cell, i, depth)
    }

    private fun child(cell: Cell, i: Int, depth: Int) {
        // Quadrant index is bit 1 for y at or past centre and bit 0 for x at or past centre. This
        // matches the children order: 0 is -x -y, 1 is +x -y, 2 is -x +y, 3 is +x +y.
        val idx = (if (y[i] >= cell.cy) 2 else 0) + (if (x[i] >= cell.cx) 1 else 0)
        insert(cell.children!![idx], i, depth + 1)
    }

    /** Barnes–Hut repulsion force on node [b] with [strength]/d², into [out]. */
    fun repulsion(b: Int, theta: Float, strength: Float, out: FloatArray) {
        // Output is reset on each call, so a single buffer can be reused across nodes.
        out[0] = 0f; out[1] = 0f
        accumulate(root, b, theta * theta, strength, out)
    }

    private fun accumulate(cell: Cell, i: Int, theta2: Float, k: Float, out: FloatArray) {
        if (cell.mass == 0f) return
        val dx = cell.comX - x[i]; val dy = cell.comY - y[i]
        var d2 = dx * dx + dy * dy
        val children = cell.children
        if (children == null) {
            // A leaf holding the queried node itself, or nothing, adds no force.
            if (cell.body == i || cell.body < 0) return
            // leaf with one other body
            if (d2 < 1f) d2 = 1f
            val f = mass[cell.body] * k / d2
            val d = sqrt(d2)
            // dx points toward the other body, so subtracting pushes node i away from it.
            out[0] -= dx / d * f; out[1] -= dy / d * f
            return
        }
        val size = cell.half * 2f
        // Compares squared values, avoiding a square root. With θ 0.9, a cell 10 wide whose mass
        // centre is 20 away gives 100 < 324, so it is treated as one body.
        if (size * size < theta2 * d2) {
            if (d2 < 1f) d2 = 1f
            val f = cell.mass * k / d2
            val d = sqrt(d2)
            out[0] -= dx / d * f; out[1] -= dy / d * f
        } else {
            for (c in children) accumulate(c, i, theta2, k, out)
        }
    }
}
