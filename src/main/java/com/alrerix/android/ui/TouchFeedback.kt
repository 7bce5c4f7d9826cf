/*
 * Overlay alphas for press feedback, and the rule that picks a control's feedback shape from its
 * size.
 */
package com.alrerix.android.ui

// Overlay alphas for pressed and focused controls.
private const val PressedAlpha = .12f
private const val FocusedAlpha = .10f

/**
 * Picks the press-feedback shape for a control: small controls get a circle,
 * controls nearly as wide as [window] a plain rectangle, short ones a pill and
 * the rest a rounded rectangle.
 */
internal fun touchShape(width: Float, height: Float, window: Float): TouchShape = when {
    // For example, a 40 by 48 control gets a circle of radius 20.
    width <= 64f && height <= 64f -> TouchShape.Circle(minOf(width, height) / 2f)
    // Checked before the pill case, so a wide bar 48 tall stays a rectangle.
    width >= window * .9f -> TouchShape.Rectangle
    height <= 56f -> TouchShape.Rounded(height / 2f)
    else -> TouchShape.Rounded(16f)
}
