/*
 * Colours here are pinned to the Original skin, so callers get the same values whichever skin is
 * active. Each getter looks up Original's light and dark token sets in WaTokens.skins on every
 * read, and getValue throws if Skin.Original.key is missing from that map. Snackbar colours
 * instead come from LocalNotesPalette, so they can be read only during composition. The initials
 * lists are passed straight through from NoteCovers.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

/**
 * Fixed colours taken from the Original skin; they do not follow the active skin.
 */
object BrandInk {
    val viewer: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.base
    val viewerControl: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.raised
    val viewerMuted: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.textSecondary
    /**
     * These are stored once rather than computed on each read, and white and paper hold the same
     * Color.White value.
     */
    val white: Color = Color.White
    val paper: Color = Color.White
    /** [white] under its capitalised name. */
    @get:JvmName("WhiteAlias") val White: Color get() = white
    /** The three accent stops of the brand gradient. */
    val gradient: List<Color> get() {
        // The order is light hover, light primary, dark primary, so the gradient runs from the day
        // tones into the night accent.
        val day = WaTokens.skins.getValue(Skin.Original.key).light
        val night = WaTokens.skins.getValue(Skin.Original.key).dark
        return listOf(day.primaryHover, day.primary, night.primary)
    }
    /** [gradient] under its capitalised name. */
    @get:JvmName("GradientAlias") val Gradient: List<Color> get() = gradient
    /** Translucent overlays over the Original dark base. */
    val scrim: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.base.copy(alpha = 0.36f)
    val drawerScrim: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.base.copy(alpha = 0.32f)
    val spotScrim: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.base.copy(alpha = 0.30f)
    val composerScrim: Color get() = WaTokens.skins.getValue(Skin.Original.key).dark.base.copy(alpha = 0.10f)
    val orb: List<Color> get() = listOf(
        Color.White,
        WaTokens.skins.getValue(Skin.Original.key).dark.primaryHover,
        WaTokens.skins.getValue(Skin.Original.key).dark.primary,
                WaTokens.skins.getValue(Skin.Original.key).light.primary,
    )

    /**
     * Snackbar colours, read from the inverse tone of the current
     * `LocalNotesPalette`.
     */
    val snack: Color @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.inverse.raised
    val snackInk: Color @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.inverse.text
    val snackAction: Color @Composable @ReadOnlyComposable get() = LocalNotesPalette.current.inverse.primary

    /** Note cover initials colours for light and dark palettes. */
    val initials: List<Color> get() = NoteCovers.lightInitials
    val darkInitials: List<Color> get() = NoteCovers.darkInitials
}
