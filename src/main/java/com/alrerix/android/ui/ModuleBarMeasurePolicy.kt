/*
 * Lays out pills at touch height across the full width. Measuring first records in fits whether
 * each pill's named width fits and what its target width is. It then blends each pill from touch
 * size toward that target by the pill's progress value. Overflow is taken from the gaps first and
 * then from the widest pill. Placement writes each pill's start and end x, in pixels, into placed
 * at 2i and 2i+1, so progress and fits need one entry per pill and placed needs two.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

/**
 * Full-strip layout. Every pill sits at touch height; its width is
 * interpolated between the touch size and its fitted width by [progress].
 * Gaps shrink first when the row overflows, then the widest pill gives way.
 * Hit regions ([placed], start/end pairs per pill) are written during placement.
 */
internal class ModuleBarMeasurePolicy(
    private val progress: List<Animatable<Float, AnimationVector1D>>,
    private val fits: List<PillFit>,
    private val placed: FloatArray,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        pills: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val touch = ModuleBarSpec.touch.roundToPx()
        val gap = ModuleBarSpec.gap.roundToPx()
        val count = pills.size
        val width = constraints.maxWidth

        // Natural named width at touch height decides whether the named layout
        // fits; otherwise the pill takes the remaining width, kept between the
        // touch size and the icon-only pill size.
        pills.forEachIndexed { i, pill ->
            val name = pill.maxIntrinsicWidth(touch)
            // Example: width 400, touch 48, three pills and a name of 300 give 300 + 96 = 396,
            // which is at most 400, so the pill is named.
            fits[i].named = name + touch * (count - 1) <= width
            fits[i].width = if (fits[i].named) name else
                (width - touch * (count - 1)).coerceIn(touch, maxOf(touch, ModuleBarSpec.iconOnlyPill.roundToPx()))
        }

        // Column widths straight from the progress, then the gap shrinks
        // (rounded up per gap) as far as needed to absorb any overflow.
        val boxes = IntArray(count) { i ->
            ((touch + progress[i].value * (fits[i].width - touch)).roundToInt()).coerceAtLeast(0)
        }
        var slot = gap
        var need = boxes.sum() + gap * (count - 1) - width
        if (count > 1 && need > 0) {
            // Ceiling division spreads the overflow over the gaps: gap 8, four pills and need 10
            // give (10 + 2) / 3 = 4, so slot is 4 and the three gaps free 12. The slot never drops
            // below zero.
            slot = gap - ((need + count - 2) / (count - 1)).coerceIn(0, gap)
        }

        // Cede any residual overflow to the widest column so the row can never
        // extend past the available width.
        need = boxes.sum() + slot * (count - 1) - width
        if (need > 0 && count > 0) {
            // On ties, maxBy picks the first widest pill, and only that pill absorbs the
            // remainder.
            boxes[boxes.indices.maxBy { boxes[it] }] -= need
        }

        return layout(width, touch) {
            var x = 0
            pills.forEachIndexed { i, measurable ->
                val placeable = measurable.measure(Constraints.fixed(boxes[i], touch))
                placeable.place(x, 0)
                placed[i * 2] = x.toFloat()
                placed[i * 2 + 1] = (x + boxes[i]).toFloat()
                x += boxes[i] + slot
            }
        }
    }
}
