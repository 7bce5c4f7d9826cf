/*
 * Computes WCAG relative luminance and contrast ratio for packed ARGB colors, ignoring alpha, and
 * blends colors per channel. `tagFill` and `tagName` build on `mix` and `contrast` to derive tag
 * colors for a given surface.
 */
package com.alrerix.android.graph

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Accessible ink rules for graph tags: WCAG luminance and contrast, channel mixing,
 * and the derived tag fill and tag name colors.
 */
object GraphInk {
    const val NAME_CONTRAST = 4.5

    const val DARK_LIFT = 0.30

    private fun linearize(channel: Int): Double {
        val c = channel / 255.0
        // Applies the sRGB transfer curve, which is linear below the threshold and a power curve
        // above it.
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    fun luminance(argb: Int): Double =
        0.2126 * linearize((argb shr 16) and 0xFF) +
            0.7152 * linearize((argb shr 8) and 0xFF) +
            0.0722 * linearize(argb and 0xFF)

    /** WCAG contrast ratio between two opaque colors, 1..21. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a); val lb = luminance(b)
        // The +0.05 flare term keeps the ratio finite for pure black.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    /** [share]=0 keeps [color], 1 becomes [toward]; alpha forced opaque. */
    fun mix(color: Int, toward: Int, share: Double): Int =
        (0xFF000000.toInt()) or
            (byte(color, toward, share, 16) shl 16) or
            (byte(color, toward, share, 8) shl 8) or
            byte(color, toward, share, 0)

    private fun byte(from: Int, to: Int, share: Double, shift: Int): Int {
        val a = ((from shr shift) and 0xFF)
        val b = ((to shr shift) and 0xFF)
        // Example: from 0x20 toward 0xFF with share 0.3 gives 32 + round(66.9) = 99.
        return (a + ((b - a) * share).roundToInt()) and 0xFF
    }

    /** On dark surfaces the color is mixed [DARK_LIFT] toward [white]; otherwise it is made opaque. */
    fun tagFill(color: Int, dark: Boolean, white: Int): Int =
        if (dark) mix(color, white, DARK_LIFT) else (0xFF000000.toInt() or color)

    /**
     * Name/label ink: the opaque token itself when it reaches [NAME_CONTRAST] against
     * [canvas], otherwise stepped in tenths toward [text] until it does; the last step is
     * [text] itself.
     */
    fun tagName(fill: Int, text: Int, canvas: Int): Int {
        val token = 0xFF000000.toInt() or fill
        if (contrast(token, canvas) >= NAME_CONTRAST) return token
        // Step 10 already equals `text`, so the return below is reached only when even `text`
        // falls short.
        for (step in 1..10) {
            val name = mix(fill, text, step / 10.0)
            if (contrast(name, canvas) >= NAME_CONTRAST) return name
        }
        return mix(fill, text, 1.0)
    }
}
