/*
 * Wraps children into rows, pairing each even-indexed child with the child before it. A new row
 * opens when a pair would pass the max width, and rows stack top to bottom.
 */
package com.alrerix.android.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/**
 * Lays out the meta line children in rows. Each even-indexed child forms a
 * group with the child before it; groups wrap to a new row like text.
 */
internal object MetaLineMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Min limits are dropped so each child takes its own size.
        val free = constraints.copy(minWidth = 0, minHeight = 0)
        val placeables = measurables.map { it.measure(free) }
        // A new row starts before a group that would overflow maxWidth; the
        // leading child of that group is then left out.
        val rows = mutableListOf<MutableList<Pair<Placeable, Int>>>(mutableListOf())
        var rowX = 0
        placeables.forEachIndexed { index, p ->
            if (index % 2 == 1) return@forEachIndexed
            val leadingWidth = placeables.getOrNull(index - 1)?.width ?: 0
            val groupWidth = p.width + leadingWidth
            // The first group never wraps. With maxWidth 100 and widths 30,10,40,10,40: child 0
            // goes at x 0. Group 1+2 fits (30+50=80), so it is placed at x 30 and 40. Group 3+4
            // would reach 130, so child 4 opens row two at x 0.
            if (index != 0 && rowX + groupWidth > constraints.maxWidth) {
                rows.add(mutableListOf())
                rowX = 0
            } else {
                placeables.getOrNull(index - 1)?.let {
                    rows.last().add(it to rowX)
                    rowX += it.width
                }
            }
            rows.last().add(p to rowX)
            rowX += p.width
        }

        val wrappedHeights = rows.map { row -> row.maxOfOrNull { it.first.height } ?: 0 }
        // Width is the furthest right edge of any row, 80 in the example above, clamped to the
        // constraints afterwards.
        val width = rows.maxOf { row -> row.maxOfOrNull { (pl, x) -> x + pl.width } ?: 0 }
        val height = wrappedHeights.sum()
        return layout(
            width.coerceIn(constraints.minWidth, constraints.maxWidth),
            height.coerceAtLeast(constraints.minHeight),
        ) {
            var y = 0
            // Each child is centred vertically within its row's height.
            rows.forEachIndexed { i, row ->
                row.forEach { (pl, rx) -> pl.place(rx, y + (wrappedHeights[i] - pl.height) / 2) }
                y += wrappedHeights[i]
            }
        }
    }
}
