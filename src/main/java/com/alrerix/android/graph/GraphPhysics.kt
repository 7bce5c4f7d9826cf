/*
 * Holds the shared tuning constants for the live graph's force layout, plus two helpers derived
 * from them. locality turns a distance into a decay factor, and pairBudget scales the pair-check
 * allowance with node count.
 */
package com.alrerix.android.graph

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Shared physics tuning for the live graph.
 */
object GraphPhysics {
    const val ALPHA_DECAY: Float = 0.95f
    const val ALPHA_MIN: Float = 0.03f

    const val SPRING: Float = 0.02f
    const val SPRING_LEN: Float = 140f
    const val REPULSION: Float = 160f
    const val GRAVITY: Float = 0.0035f

    const val DROP_REHEAT_REDUCED: Float = 0.08f
    const val DROP_REHEAT: Float = 0.22f

    /** Distance scale for pair attenuation in [locality]. */
    const val LOCALITY_RADIUS: Float = 220f

    /** Barnes–Hut approximation angle θ. */
    const val THETA: Float = 0.9f

    /** Collision padding between node body edges. */
    const val COLLIDE_PAD: Float = 6f

    /** Per-node pair-check budget with its floor and cap. */
    const val PAIR_CHECKS_PER_NODE: Int = 24
    const val MIN_PAIR_BUDGET: Int = 2000
    const val MAX_PAIR_BUDGET: Int = 40000

    const val DAMPING: Float = 0.84f
    const val MAX_V: Float = 260f

    /** Drag follow factor and velocity caps. */
    const val DRAG_FOLLOW: Float = 0.12f
    const val DRAG_MAX_V: Float = 28f
    const val DRAG_THROW_MAX: Float = 22f

    /** Exponential attenuation by distance; 1 at or below zero. */
    fun locality(distance: Float): Float =
        if (distance <= 0f) 1f else exp(-distance / LOCALITY_RADIUS)

    /**
     * Clamps nodes times 24 into 2000..40000. Example: 50 nodes give 1200, raised to 2000; 1000
     * nodes give 24000; 2000 nodes give 48000, capped at 40000.
     */
    fun pairBudget(nodes: Int): Int =
        min(MAX_PAIR_BUDGET, max(MIN_PAIR_BUDGET, nodes * PAIR_CHECKS_PER_NODE))
}
