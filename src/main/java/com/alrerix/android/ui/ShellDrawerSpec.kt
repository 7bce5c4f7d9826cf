/*
 * Fixed sizes and the drag threshold used by the shell drawer.
 */
package com.alrerix.android.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dimensions and thresholds of the shell drawer. */
object ShellDrawerSpec {
    /** Widest the drawer sheet may grow. */
    val MaxWidth = 328.dp

    /** Width of the shell edge left uncovered by the open drawer. */
    val Uncovered = 56.dp

    /** Fraction of the sheet the user must drag it past to commit the close. */
    const val CloseAt = 0.35f

    /** Row height. */
    val Row = 48.dp

    /** Font size of a row's label. */
    val LabelSize = 14.sp

    /**
     * Height of a tone segment, 44 dp.
     */
    val ToneSegment = 44.dp

    /**
     * Plain Int with no dp unit, unlike the other sizes here, so callers must apply the unit
     * themselves.
     */
    const val Avatar = 36
}
