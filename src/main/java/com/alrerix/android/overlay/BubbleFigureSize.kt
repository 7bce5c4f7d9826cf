/*
 * Computes dp sizes for the bubble and pill windows from the variant, a size percentage and the
 * font scale.
 */
package com.alrerix.android.overlay

/**
 * One source for the bubble's size, shared by the figure, the touch window and the pill window,
 * so they all change together from the size setting.
 */
object BubbleFigureSize {
    const val TOUCH_DP = 48
    const val MARGIN_DP = 6

    /** The glass-button opacity. */
    const val GLASS_ALPHA = 0.78f

    /** Pill height. */
    const val PILL_HEIGHT_DP = 56

    /** Pill component metrics. */
    const val PILL_VOICE_DP = 36
    const val GAP_DP = 8

    /** The orb's size in dp. */
    fun figure(variant: BubbleVariant): Int = when (variant) {
        BubbleVariant.DEFAULT -> 36
        BubbleVariant.PULSO -> 40
        BubbleVariant.GATO -> 42
    }

    /** The window edge: the scaled orb plus its margin, never under a touch target. */
    fun window(variant: BubbleVariant, size: Int): Int {
        // size is a percent and integer division truncates. GATO at 150 gives 42*150/100 = 63, so
        // the window is max(48, 75) = 75, while DEFAULT at 50 gives 18+12 = 30 and the 48 floor
        // wins.
        val orb = figure(variant) * size / 100
        return maxOf(TOUCH_DP, orb + 2 * MARGIN_DP)
    }

    /** The pill clock's width in dp; font scale may only grow it. */
    fun pillClockDp(fontScale: Float): Int {
        // Scales below 1 count as 1. At 1.3 the face is 46.8, which rounds up to 47, plus 8 gives
        // 55.
        val face = 36f * fontScale.coerceAtLeast(1f)
        return kotlin.math.ceil(face).toInt() + 8
    }

    /** The pill window width in dp; paused widens the voice control to a touch target. */
    fun pillWindowDp(fontScale: Float, paused: Boolean = true): Int {
        var content = PILL_VOICE_DP
        // Paused raises the voice slot from 36 to 48. At scale 1, paused gives 48+60+44+48 = 200,
        // and not paused gives 188.
        if (paused) content = maxOf(PILL_VOICE_DP, TOUCH_DP)
        content += 60
        return content + pillClockDp(fontScale) + TOUCH_DP
    }
}
