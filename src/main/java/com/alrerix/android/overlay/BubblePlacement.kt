/*
 * Computes vertical tops for the bubble, its row and its fan within top..floor, steering them off
 * an occupied field's span when room allows. place clamps the bubble, centres the row on it and
 * lets fan, with no cap, choose the fan's side; the dp helpers size the fan pages.
 */
package com.alrerix.android.overlay

/**
 * Where the bubble, its row and its fan land on screen, kept clear of an
 * occupied field where there is room.
 */
object BubblePlacement {

    /** The bubble's top, its row's top and, when [fan] is given, the fan's top. */
    fun place(
        chosenTop: Int,
        size: Int,
        row: Int,
        fan: Int?,
        gap: Int,
        top: Int,
        floor: Int,
        field: IntRange?,
    ): BubbleSpot {
        // A span from t of height h clears the field when it ends at or before field.first or
        // starts at or after field.last; with no field every span fits.
        val fits = { t: Int, h: Int ->
            field == null || t + h <= field.first || t >= field.last
        }
        var chosen = chosenTop.coerceAtMost(floor - gap - size)
        // Over the field: move above it when there is room for that.
        if (!fits(chosen, size) && field!!.first - gap - size >= top) {
            chosen = field.first - gap - size
        }
        // If the bounds are shorter than the bubble, the upper limit falls back to top and the
        // range stays valid: top 0, floor 100 and size 150 give 0.
        chosen = chosen.coerceIn(top, (floor - size).coerceAtLeast(top))
        // The row is centred on the bubble and clamped the same way: size 100 and row 64 put the
        // row 18 below the bubble's top.
        val rowTop = (chosen + (size - row) / 2)
            .coerceIn(top, (floor - row).coerceAtLeast(top))
        return BubbleSpot(chosen, rowTop, if (fan == null) null else fan(
            rowTop, row, fan, gap, top, floor, field, Int.MAX_VALUE,
        ).top)
    }

    /**
     * The fan beside the bubble's row. It opens above when it fits there,
     * below when it fits there, and otherwise toward the side with more room.
     */
    fun fan(
        rowTop: Int,
        row: Int,
        need: Int,
        gap: Int,
        top: Int,
        floor: Int,
        field: IntRange?,
        cap: Int,
    ): FanSpot {
        val fits = { t: Int, h: Int ->
            field == null || t + h <= field.first || t >= field.last
        }
        val height = minOf(need, cap)
        val above = rowTop - gap
        val below = rowTop + row + gap
        val roomAbove = above - top
        val roomBelow = floor - below
        val topside = roomAbove >= height && fits(above - height, height)
        val bottomside = roomBelow >= height && fits(below, height)
        // With rowTop 500, row 64, gap 8, top 0, floor 1000 and height 300, there is 492 of room
        // above and 428 below, so the fan opens above at 192 unless the field overlaps 192..492.
        val atTop = when {
            topside -> true
            bottomside -> false
            roomAbove >= height -> true
            roomBelow >= height -> false
            else -> roomAbove >= roomBelow
        }
        // The fan's height is capped by the room on the chosen side.
        val length = minOf(height, if (atTop) roomAbove else roomBelow).coerceAtLeast(0)
        val reach = if (atTop) above - length else below
        return FanSpot(reach, length, atTop)
    }

    /** Two columns only on a wide enough surface at a modest font scale. */
    fun columns(widthDp: Int, fontScale: Float): Int = if (widthDp >= 330 && fontScale <= 1.15f) 2 else 1

    const val FAN_WIDTH_DP = 372
    const val ROW_DP = 64
    const val FAN_ROW_DP = 48
    const val FAN_PAD_DP = 12
    const val FAN_MAX_DP = 420

    /** The height in dp a fan page needs, capped at [FAN_MAX_DP]. */
    fun fanHeightDp(page: FanPage, columns: Int, prompts: Int, languages: Int): Int {
        val h = when (page) {
            // Integer division makes the actions page 10 rows in one column (4 + 6) and 5 rows in
            // two columns (2 + 3).
            FanPage.ACTIONS -> (if (columns == 1) 4 else 2) + (columns + 5) / columns
            FanPage.PROMPT -> 4 + prompts
            FanPage.OUTPUT -> 2 + languages
        }
        // Five rows give 5 × 48 + 17 = 257 dp; nine or more rows pass 420 and are capped.
        return (h * FAN_ROW_DP + 17).coerceAtMost(FAN_MAX_DP)
    }
}
