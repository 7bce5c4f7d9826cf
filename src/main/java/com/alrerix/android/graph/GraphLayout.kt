/*
 * Computes a force-directed layout for a graph view. Construction seeds positions from a previous
 * snapshot, or beside an already placed neighbour, or on a spiral. Each tick adds quadtree
 * repulsion, edge springs toward length 140 and a pull to the origin, then damps, caps speed,
 * moves nodes and pushes apart overlaps with a grid. alpha scales every force and decays each
 * tick. While a node is dragged, only its neighbours move; after a drop, forces are scaled by
 * GraphPhysics.locality of each node's distance from the drop point until the layout cools.
 */
package com.alrerix.android.graph

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Grows 2.2 per degree up to degree 9: degree 0 gives 4, degree 3 gives 10.6, and any degree of 9
 * or more gives 23.8.
 */
fun graphRadius(degree: Int): Float = min(degree, 9) * 2.2f + 4f

/** Rază fixă pentru nodurile de tip tag. */
const val GRAPH_TAG_RADIUS = 9f

fun graphNodeRadius(kind: GraphKind, degree: Int): Float =
    if (kind == GraphKind.Tag) GRAPH_TAG_RADIUS else graphRadius(degree)

/** Starea de simulare a grafului. */
class GraphLayout(
    view: GraphView,
    previous: GraphPositions = GraphPositions.empty,
    private val pinned: Set<String> = emptySet(),
) {
    // A node's position in ids is its index into every per-node array, and edge endpoints a and b
    // are such indices.
    val ids: List<String> = view.nodes.map(GraphNode::id)
    private val n = ids.size

    val x: FloatArray
    val y: FloatArray
    private val vx = FloatArray(n)
    private val vy = FloatArray(n)
    private val r: FloatArray
    private val invSqrtDeg: FloatArray
    private val edgeA: IntArray
    private val edgeB: IntArray
    private val fixed: BooleanArray
    private val adjacency: List<ArrayList<Int>>

    // Multiplies all forces and shrinks by 0.95 per tick, so from 1 it needs 69 ticks to reach
    // 0.03 and stop.
    var alpha = 1f
        private set
    var dragged = -1
        private set
    val active: Boolean get() = alpha > GraphPhysics.ALPHA_MIN || dragged >= 0

    // Only raises alpha, never lowers it.
    fun reheat(value: Float = 0.7f) { alpha = max(alpha, value) }

    // dragging state
    private var dragVx = 0f
    private var dragVy = 0f
    // -1 means no earlier drag sample to take a velocity from.
    private var dragAt = -1L
    // NaN means no drop point, so local returns 1 and forces are unscaled.
    private var settleX = Float.NaN
    private var settleY = Float.NaN

    init {
        x = FloatArray(n)
        y = FloatArray(n)
        r = FloatArray(n) { graphNodeRadius(view.nodes[it].kind, view.degree[it]) }
        // Degree 0 counts as 1, and degree 4 gives 0.5, so well-connected nodes move less from
        // each spring.
        invSqrtDeg = FloatArray(n) { 1f / sqrt(max(1, view.degree[it]).toFloat()) }
        edgeA = IntArray(view.edges.size) { view.edges[it].a }
        edgeB = IntArray(view.edges.size) { view.edges[it].b }
        fixed = BooleanArray(n) { ids[it] in pinned }
        adjacency = List(n) { ArrayList() }

        val placed = BooleanArray(n)
        ids.forEachIndexed { i, id ->
            previous.index[id]?.let {
                x[i] = previous.x[it]; y[i] = previous.y[it]; placed[i] = true
            }
        }
        // Reused positions are mostly settled, so the simulation starts cooler.
        if (placed.any { it }) alpha = 0.5f

        for (i in edgeA.indices) {
            adjacency[edgeA[i]].add(edgeB[i])
            adjacency[edgeB[i]].add(edgeA[i])
        }
        // Highest degree first, so hubs get placed before the leaves that then anchor beside them.
        val order = (0 until n).sortedByDescending { view.degree[it] }
        // Starting after the old node count puts new unanchored nodes on outer spiral rings.
        var seed = previous.ids.size
        for (i in order) {
            if (placed[i]) continue
            // Includes neighbours placed earlier in this same loop.
            val anchor = adjacency[i].firstOrNull { placed[it] }
            val hash = ids[i].hashCode()
            if (anchor != null) {
                // Deterministic per id: hash bits 16 to 23 give a distance of 40 to 100, and the
                // low 16 bits give the angle.
                val dist = 40f + ((hash ushr 16) and 0xff) / 255f * 60f
                val angle = ((hash and 0xffff) / 65535f) * 2f * PI.toFloat()
                x[i] = x[anchor] + cos(angle) * dist
                y[i] = y[anchor] + sin(angle) * dist
            } else {
                val k = seed++.toFloat()
                val dist = 30f * sqrt(k + 1f)
                // Golden-angle spiral: k = 0 lands at (30, 0), and k = 3 lands at distance 60.
                val angle = k * 2.39996f
                x[i] = cos(angle) * dist
                y[i] = sin(angle) * dist
            }
            placed[i] = true
        }
    }

    // Zeroing velocity stops a moved node from drifting.
    fun move(i: Int, px: Float, py: Float) {
        x[i] = px; y[i] = py; vx[i] = 0f; vy[i] = 0f
    }

    // Estimates fling velocity per 16.67 ms frame, smoothed 65/35. The step from 10 units in 33 ms
    // adds 10 × 0.505 × 0.35 ≈ 1.77. It uses x[i] before move overwrites it.
    fun drag(i: Int, px: Float, py: Float, at: Long) {
        if (dragged != i) {
            dragged = i; dragVx = 0f; dragVy = 0f; dragAt = -1L
        }
        // The first sample of a new drag only records its time.
        if (dragAt >= 0) {
            val dt = (at - dragAt).coerceIn(8L, 50L)
            val scale = 16.67f / dt
            dragVx = dragVx * 0.65f + (px - x[i]) * scale * 0.35f
            dragVy = dragVy * 0.65f + (py - y[i]) * scale * 0.35f
        }
        dragAt = at
        move(i, px, py)
    }

    fun drop(i: Int, px: Float, py: Float, at: Long, reduced: Boolean) {
        // A drop with no drag on this node takes one fresh sample, so its velocity stays zero.
        if (dragged != i) drag(i, px, py, at) else move(i, px, py)
        val speed = sqrt(dragVx * dragVx + dragVy * dragVy)
        val cap = if (reduced) 0f else GraphPhysics.DRAG_THROW_MAX
        // Limits fling speed to 22, so a speed of 44 gets scale 0.5. reduced removes the fling
        // entirely.
        val scale = when {
            cap <= 0f -> 0f
            speed > cap -> cap / speed
            else -> 1f
        }
        if (!fixed[i]) {
            vx[i] = dragVx * scale; vy[i] = dragVy * scale
        }
        // Later ticks weight forces by distance from this point.
        settleX = px; settleY = py
        dragged = -1; dragAt = -1L
        reheat(if (reduced) GraphPhysics.DROP_REHEAT_REDUCED else GraphPhysics.DROP_REHEAT)
    }

    // Ends a drag without a fling, a reheat or a new settle point.
    fun release() {
        if (dragged >= 0) { dragged = -1; dragAt = -1L }
    }

    private fun local(i: Int): Float {
        if (settleX.isNaN()) return 1f
        val dist = sqrt((x[i] - settleX) * (x[i] - settleX) + (y[i] - settleY) * (y[i] - settleY))
        return GraphPhysics.locality(dist)
    }

    fun setPinned(i: Int, value: Boolean) { fixed[i] = value }

    fun snapshot(): GraphPositions = GraphPositions(ids, x.copyOf(), y.copyOf())

    // While a node is dragged, active stays true, so all maxTicks run as drag ticks.
    fun settle(maxTicks: Int = 400) {
        var i = 0
        while (active && i < maxTicks) { tick(); i++ }
    }

    fun tick() {
        // An empty graph turns inactive at once.
        if (n == 0) { alpha = 0f; return }
        // alpha does not decay during a drag.
        if (dragged >= 0) { dragTick(); return }
        val a = alpha
        val tree = GraphQuadtree(x, y, r)
        val out = FloatArray(2)
        for (i in 0 until n) {
            if (fixed[i] || i == dragged) continue
            tree.repulsion(i, theta = GraphPhysics.THETA, strength = GraphPhysics.REPULSION * a * local(i), out = out)
            vx[i] += out[0]; vy[i] += out[1]
        }
        for (e in edgeA.indices) {
            val a1 = edgeA[e]; val b1 = edgeB[e]
            val dx = x[b1] - x[a1]; val dy = y[b1] - y[a1]
            // A zero length becomes 1 to avoid dividing by zero.
            val distance = sqrt(dx * dx + dy * dy).let { if (it > 0) it else 1f }
            val k = GraphPhysics.SPRING * a * min(local(a1), local(b1))
            // Stretched edges pull their ends together and short ones push apart. At length 240
            // along x with alpha 1, factor is 0.02 × 100 / 240 and fx is 2.
            val factor = k * (distance - GraphPhysics.SPRING_LEN) / distance
            val fx = dx * factor; val fy = dy * factor
            if (!fixed[a1] && a1 != dragged) { vx[a1] += fx * invSqrtDeg[a1]; vy[a1] += fy * invSqrtDeg[a1] }
            if (!fixed[b1] && b1 != dragged) { vx[b1] -= fx * invSqrtDeg[b1]; vy[b1] -= fy * invSqrtDeg[b1] }
        }
        for (i in 0 until n) {
            if (fixed[i] || i == dragged) { vx[i] = 0f; vy[i] = 0f; continue }
            // Weak pull toward the origin stops disconnected parts from drifting away.
            val k = GraphPhysics.GRAVITY * a * local(i)
            vx[i] -= k * x[i]; vy[i] -= k * y[i]
            vx[i] *= GraphPhysics.DAMPING; vy[i] *= GraphPhysics.DAMPING
            val speed = sqrt(vx[i] * vx[i] + vy[i] * vy[i])
            if (speed > GraphPhysics.MAX_V) { vx[i] *= GraphPhysics.MAX_V / speed; vy[i] *= GraphPhysics.MAX_V / speed }
            // A non-finite position resets to the origin so it cannot spread NaN through the
            // forces.
            if (!x[i].isFinite() || !y[i].isFinite()) { x[i] = 0f; y[i] = 0f; vx[i] = 0f; vy[i] = 0f }
            x[i] += vx[i]; y[i] += vy[i]
        }
        // Overlaps are resolved after movement by changing positions directly.
        collide(GraphPhysics.pairBudget(n))
        alpha = a * GraphPhysics.ALPHA_DECAY
        // Once cool, the drop point is cleared so later reheats act at full strength.
        if (alpha <= GraphPhysics.ALPHA_MIN) { settleX = Float.NaN; settleY = Float.NaN }
    }

    // Springs with a fixed strength of 0.12 pull only the dragged node's neighbours. Speed is
    // capped at 28, and self-loops and pinned neighbours are skipped.
    private fun dragTick() {
        val d = dragged
        for (neighbor in adjacency[d]) {
            if (neighbor == d || fixed[neighbor]) continue
            val dx = x[d] - x[neighbor]; val dy = y[d] - y[neighbor]
            val distance = sqrt(dx * dx + dy * dy).let { if (it > 0) it else 1f }
            val k = GraphPhysics.SPRING * GraphPhysics.DRAG_FOLLOW
            val factor = k * (distance - GraphPhysics.SPRING_LEN) / distance
            vx[neighbor] = (vx[neighbor] + dx * factor * invSqrtDeg[neighbor]) * GraphPhysics.DAMPING
            vy[neighbor] = (vy[neighbor] + dy * factor * invSqrtDeg[neighbor]) * GraphPhysics.DAMPING
            val speed = sqrt(vx[neighbor] * vx[neighbor] + vy[neighbor] * vy[neighbor])
            if (speed > GraphPhysics.DRAG_MAX_V) { vx[neighbor] *= GraphPhysics.DRAG_MAX_V / speed; vy[neighbor] *= GraphPhysics.DRAG_MAX_V / speed }
            x[neighbor] += vx[neighbor]; y[neighbor] += vy[neighbor]
        }
        // Allows at least 512 pairs or 48 per neighbour, but never more than pairBudget.
        collide(min(GraphPhysics.pairBudget(n), max(512, (adjacency[d].size + 1) * 48)))
    }

    private fun collide(budget: Int) {
        // Cells span twice the largest radius plus 6, so any overlapping pair sits in the same or
        // adjacent cells. With no nodes this falls back to 4.
        val maxRadius = (r.maxOrNull() ?: 4f) * 2f + GraphPhysics.COLLIDE_PAD
        val buckets = HashMap<Long, MutableList<Int>>()
        // cx fills the high 32 bits. The mask stops a negative cy from overwriting them.
        fun key(cx: Int, cy: Int) = (cx.toLong() shl 32) or (cy.toLong() and 0xffffffffL)
        for (i in 0 until n) {
            val cx = floor(x[i] / maxRadius).toInt()
            val cy = floor(y[i] / maxRadius).toInt()
            buckets.getOrPut(key(cx, cy)) { ArrayList(4) }.add(i)
        }
        var pairs = 0
        for (i in 0 until n) {
            val cx = floor(x[i] / maxRadius).toInt()
            val cy = floor(y[i] / maxRadius).toInt()
            for (ox in -1..1) for (oy in -1..1) {
                val cell = buckets[key(cx + ox, cy + oy)] ?: continue
                for (j in cell) {
                    if (j <= i) continue
                    // Every neighbouring pair counts toward the budget, overlapping or not, and
                    // reaching it ends the whole pass.
                    pairs++; if (pairs > budget) return
                    var dx = x[j] - x[i]; var dy = y[j] - y[i]
                    val min = r[i] + r[j] + GraphPhysics.COLLIDE_PAD
                    val distance = dx * dx + dy * dy
                    if (distance >= min * min) continue
                    val d = sqrt(distance).let { if (it > 0.01f) it else 0.01f }
                    // For two radius-10 nodes at d = 20, min is 26 and overlap is 0.3, so each
                    // moves 3 and they end 26 apart.
                    val overlap = (min - d) / d
                    val iFree = !fixed[i] && i != dragged
                    val jFree = !fixed[j] && j != dragged
                    val shareI: Float; val shareJ: Float
                    // The smaller node takes the larger share. When only one node is free, it
                    // moves the whole overlap.
                    if (iFree && jFree) { shareI = r[j] / (r[i] + r[j]); shareJ = r[i] / (r[i] + r[j]) }
                    else { shareI = if (iFree) 1f else 0f; shareJ = if (jFree) 1f else 0f }
                    // Coincident nodes are separated along x.
                    if (distance < 0.0001f) { dx = d; dy = 0f }
                    x[i] -= dx * overlap * shareI; y[i] -= dy * overlap * shareI
                    x[j] += dx * overlap * shareJ; y[j] += dy * overlap * shareJ
                }
            }
        }
    }

}
