/*
 * Exposes named theme colors by mapping them onto fields of the notes palette. Each getter
 * rebuilds the palette from ThemeController's current skin and light flag on every access, so
 * colors follow theme switches without any caching.
 */
package com.alrerix.android.ui

object Nexus {
    /**
     * The second argument is the inverse of isLight.
     */
    private val palette get() = notesPalette(ThemeController.skin, !ThemeController.isLight)

    // MARK: Colors
    val canvas          get() = palette.canvas
    /**
     * Some names share one palette color: surface and surfaceRaised, and textSecondary and muted.
     */
    val surface         get() = palette.raised
    val surfaceRaised   get() = palette.raised
    val surfaceSunken   get() = palette.sunken
    val border          get() = palette.edge
    val borderStrong    get() = palette.edge2
    val text            get() = palette.text
    val textSecondary   get() = palette.sec
    val muted           get() = palette.sec
    val textTertiary    get() = palette.ter
    val primary         get() = palette.primary
    val primaryHover    get() = palette.primaryHover
    val onPrimary       get() = palette.onPrimary
    val primarySoft     get() = palette.tint2
    val primaryFaint    get() = palette.tint
    val accentAi        get() = palette.ai
    /**
     * The ai color at 10% alpha.
     */
    val accentAiSoft    get() = palette.ai.copy(alpha = 0.10f)
    val danger          get() = palette.err
    val success         get() = palette.ok
}
