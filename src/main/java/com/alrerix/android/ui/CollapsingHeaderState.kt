/*
 * Tracks how far a two-part header has collapsed and exposes that as Compose state. A parent
 * attaches `connection` to a scrolling list. Pre-scroll routes each gesture to `preScroll`, which
 * fills `modulesOffset` before `bodyOffset`. Post-scroll hands leftover downward scroll to
 * `postScroll`, and the end of a fling runs `settle`. Both limits are set internally and pull the
 * offsets back within range, so each offset stays between zero and its limit.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.unit.Velocity

/**
 * Collapse state of a header made of two parts: the module row and the heading body.
 *
 * One scroll gesture drives both, consumed in order: the modules lift out of the way
 * first, and only once they are gone does the body travel. After a fling each part
 * settles to either its resting or its fully collapsed offset. With [reducedMotion]
 * the settle lands on the finished state rather than animating toward it.
 */
@Stable
class CollapsingHeaderState {
    /** How far the module row has to travel before it is entirely gone. */
    var modulesLimit: Float = 0f
        /**
         * A negative limit becomes zero. An offset past a shrunken limit is clamped to it: offset
         * 80 with a new limit of 50 becomes 50.
         */
        internal set(value) {
            field = value.coerceAtLeast(0f)
            modulesOffset = modulesOffset.coerceAtMost(field)
        }

    /** How much of the heading block may collapse. */
    var bodyLimit: Float = 0f
        /**
         * The clamping works the same way as `modulesLimit`, but applies to the heading body.
         */
        internal set(value) {
            field = value.coerceAtLeast(0f)
            bodyOffset = bodyOffset.coerceAtMost(field)
        }

    /**
     * Whether [settle] jumps straight to its finished state rather than interpolating.
     * Scrolling sets the offsets directly either way.
     */
    var reducedMotion: Boolean = false

    /**
     * Backed by Compose state, so readers recompose when it changes. Only this class writes it.
     */
    var modulesOffset by mutableFloatStateOf(0f)
        private set

    var bodyOffset by mutableFloatStateOf(0f)
        private set

    /** 0 when the heading block is whole, 1 once it is fully collapsed. */
    val collapsedFraction: Float
        get() = if (bodyLimit <= 0f) 0f else bodyOffset / bodyLimit

    /**
     * Consume the part of a scroll that collapses the header (negative [dy]) or reveals
     * the module row (positive [dy]), and report how much was consumed.
     */
    internal fun preScroll(dy: Float): Float {
        // With negative dy, the modules take the travel first and any remainder goes to the body.
        // Example: dy -30, modules 5 of 20, body 0 of 100 gives lift 15 and collapse 15, and
        // returns -30.
        if (dy < 0f) {
            val travel = -dy
            val lift = minOf(travel, modulesLimit - modulesOffset).coerceAtLeast(0f)
            modulesOffset += lift
            val collapse = minOf(travel - lift, bodyLimit - bodyOffset).coerceAtLeast(0f)
            bodyOffset += collapse
            val consumed = lift + collapse
            // Consumption is returned with the scroll's sign. It is zero once both parts are at
            // their limits, so the list receives the whole scroll.
            return if (consumed == 0f) 0f else -consumed
        }
        // Positive dy only brings back the module row here. The body waits until the list has used
        // what it can, in `postScroll`.
        if (dy > 0f && modulesOffset > 0f) {
            val reveal = minOf(dy, modulesOffset)
            modulesOffset -= reveal
            return reveal
        }
        return 0f
    }

    /** A downward scroll left over by the list pulls the body back. */
    internal fun postScroll(dy: Float): Float {
        if (dy <= 0f || bodyOffset <= 0f) return 0f
        // Example: dy 40 with bodyOffset 25 expands 25 and leaves 15 unconsumed.
        val expand = minOf(dy, bodyOffset)
        bodyOffset -= expand
        return expand
    }

    /** Bring the whole header back. */
    fun expand() {
        // Jumps at once, whether or not `reducedMotion` is set.
        modulesOffset = 0f
        bodyOffset = 0f
    }

    /**
     * The offsets a released drag settles to, per part: a block lifted at least halfway
     * finishes gone, one that didn't comes back.
     */
    internal fun settleTargets(): Pair<Float, Float> {
        // Example: with limit 60, offset 30 settles to 60 and offset 29 settles to 0. A zero limit
        // always settles to 0.
        val targetModules = if (modulesOffset * 2f >= modulesLimit && modulesLimit > 0f) modulesLimit else 0f
        val targetBody = if (bodyOffset * 2f >= bodyLimit && bodyLimit > 0f) bodyLimit else 0f
        return targetModules to targetBody
    }

    /**
     * Move each block the rest of the way to its settle target, animated with
     * [Motion.effects] unless [reducedMotion] is set.
     */
    suspend fun settle() {
        val (targetModules, targetBody) = settleTargets()
        if (reducedMotion) {
            modulesOffset = targetModules
            bodyOffset = targetBody
            return
        }
        // Start values are captured because the offsets change during the animation. A single
        // 0-to-1 fraction drives both parts, so they arrive together.
        val startModules = modulesOffset
        val startBody = bodyOffset
        val spring = Motion.effects<Float>()
        // Suspends until the animation ends, so `onPostFling` returns only after the header has
        // settled.
        androidx.compose.animation.core.animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = spring,
        ) { fraction, _ ->
            modulesOffset = startModules + (targetModules - startModules) * fraction
            bodyOffset = startBody + (targetBody - startBody) * fraction
        }
    }

    val connection: NestedScrollConnection = object : NestedScrollConnection {
        // Only the vertical axis is consumed; x is always reported as zero.
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset =
            Offset(0f, preScroll(available.y))

        // Passes what the list left over, not what it consumed.
        override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset =
            Offset(0f, postScroll(available.y))

        // Settles after every fling, whatever its speed. It claims none of the remaining velocity.
        override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
            settle()
            return Velocity.Zero
        }
    }
}
