/*
 * Lays out a four-slot collapsing header: pinned modules, an expanded body, a collapsed body and
 * an indicator. It measures child heights first and publishes them as scroll limits on the shared
 * state. The state's offsets then set the slot position and the total height. The two bodies
 * cross-fade by collapsedFraction, and the indicator is sized to a rectangle interpolated between
 * morph's bounds.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Top-anchored layout: pinned modules first, then the collapsing slot at
 * y = pinH - modulesOffset.
 */
internal class HeaderMeasurePolicy(
    private val state: CollapsingHeaderState,
    private val pinModules: Boolean,
    private val morph: HeaderMorph,
) : MultiContentMeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<List<Measurable>>,
        constraints: Constraints,
    ): MeasureResult {
        val pinned = measurables[0]
        val expanded = measurables[1]
        val collapsed = measurables[2]
        val indicator = measurables[3]
        // Children are measured with unbounded height so their natural heights can drive the
        // limits, while the width constraints stay as given.
        val loose = constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)
        val pinnedPs = pinned.map { it.measure(loose) }
        val expandedPs = expanded.map { it.measure(loose) }
        val collapsedPs = collapsed.map { it.measure(loose) }
        val pinH = pinnedPs.maxOfOrNull { it.height } ?: 0
        val expH = expandedPs.maxOfOrNull { it.height } ?: 0
        val colH = collapsedPs.maxOfOrNull { it.height } ?: 0
        // Publish the scroll limits for the pinned modules and the body.
        state.modulesLimit = if (pinModules) 0f else pinH.toFloat()
        // The body can shrink by the gap between the expanded and collapsed heights; for example,
        // 200 and 80 give 120.
        state.bodyLimit = (expH - colH).toFloat()
        val modulesOff = state.modulesOffset.roundToInt()
        val bodyOff = state.bodyOffset.roundToInt()
        val slotY = pinH - modulesOff
        val bodyH = expH - bodyOff
        // Example: pinH 100, modulesOff 40, expH 200 and bodyOff 120 give slotY 60, bodyH 80 and
        // height 140.
        val height = slotY + bodyH
        val collapsedFraction = state.collapsedFraction
        return layout(constraints.maxWidth, height) {
            // Pinned modules scroll up by modulesOffset (negative y is fine).
            pinnedPs.forEach { it.place(0, -modulesOff) }
            // At fraction 1 the expanded body is not placed, and at fraction 0 the collapsed body
            // is skipped below.
            if (collapsedFraction < 1f) {
                expandedPs.forEach { p ->
                    p.placeWithLayer(0, slotY) { alpha = 1f - collapsedFraction }
                }
            }
            if (collapsedFraction > 0f) {
                collapsedPs.forEach { p ->
                    p.placeWithLayer(0, slotY + bodyH - colH) { alpha = collapsedFraction }
                }
            }
            val exp = morph.expanded
            val col = morph.collapsed
            if (exp != null && col != null) {
                // Morph the indicator between both bounds with FastOutSlowInEasing.
                val f = FastOutSlowInEasing.transform(collapsedFraction)
                // The collapsed bounds are shifted to the bottom of the current body, matching
                // where the collapsed content is placed.
                val l = lerp(
                    exp.translate(0f, slotY.toFloat()),
                    col.translate(0f, (slotY + bodyH - colH).toFloat()),
                    f,
                )
                // The indicator is measured during placement, with a fixed size equal to the
                // rounded interpolated rectangle.
                indicator.forEach { m ->
                    val p = m.measure(
                        Constraints.fixed(
                            (l.right - l.left).roundToInt(),
                            (l.bottom - l.top).roundToInt(),
                        ),
                    )
                    p.place(l.left.roundToInt(), l.top.roundToInt())
                }
            }
        }
    }
}
