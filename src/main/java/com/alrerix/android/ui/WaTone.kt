/*
 * Bundles one theme's colour roles into an immutable value that can be passed, compared or varied
 * with copy() as a whole.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so every palette must supply all 28 colours.
 */
data class WaTone(
    val base: Color,
    val surface: Color,
    val alt: Color,
    val raised: Color,
    val sunken: Color,
    val edge: Color,
    val edgeStrong: Color,
    val text: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val onPrimary: Color,
    val onAccent: Color,
    val hover: Color,
    val pressed: Color,
    val selection: Color,
    val chip: Color,
    val track: Color,
    val primary: Color,
    val primaryHover: Color,
    val accent: Color,
    val onGlass: Color,
    val accent2: Color,
    val accent2Tint: Color,
    val accent3: Color,
    val accent3Tint: Color,
    val ok: Color,
    val error: Color,
    val warning: Color,
)
