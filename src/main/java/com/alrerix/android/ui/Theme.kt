/*
 * Builds the app's Compose theme by resolving a skin and a light or dark choice into a
 * NotesPalette from WaTokens, then mapping that palette onto Material 3 colour roles and choosing
 * a per-skin typography. Font families and the per-skin typography map are top-level values
 * created once and shared. AlrerixTheme is the entry point. It first initialises the preference
 * singletons when no mode is pinned, then decides dark mode, look, high contrast and reduced
 * motion. It then provides the palette, look and motion flag as composition locals and wraps
 * MaterialExpressiveTheme and the shaped ripple around the content.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialExpressiveTheme
import androidx.compose.material3.MotionScheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.R

/** The active palette, provided by [AlrerixTheme]. */
val LocalNotesPalette = staticCompositionLocalOf { notesPalette() }

/** Reads the theme's values the way MaterialTheme does: [palette] is the active palette. */
object NotesTheme {
    val palette: NotesPalette
        @Composable @ReadOnlyComposable get() = LocalNotesPalette.current
}

/** Geist sans. */
val GeistSans = FontFamily(
    Font(R.font.geist_400), // Regular
    Font(R.font.geist_500, FontWeight.Medium),
    Font(R.font.geist_600, FontWeight.SemiBold),
    Font(R.font.geist_700, FontWeight.Bold),
)

/** Inter sans. */
val InterSans = FontFamily(
    Font(R.font.inter_400), // Regular
    Font(R.font.inter_500, FontWeight.Medium),
    Font(R.font.inter_600, FontWeight.SemiBold),
    Font(R.font.inter_700, FontWeight.Bold),
)

/** Geist Mono. */
val GeistMono = FontFamily(
    Font(R.font.geist_mono_400),
    Font(R.font.geist_mono_500, FontWeight.Medium),
    Font(R.font.geist_mono_600, FontWeight.SemiBold),
    Font(R.font.geist_mono_700, FontWeight.Bold),
)

/**
 * Each icon family has a single font file and no weight variants, so every requested weight
 * resolves to that one file.
 */
val MaterialSymbols = FontFamily(Font(R.font.material_symbols))
val MaterialSymbolsFill = FontFamily(Font(R.font.material_symbols_fill))

// Material shape scale built from the radius tokens.
val WaShapes = Shapes(
    extraSmall = RoundedCornerShape(WaTokens.Radius.r4),
    small = RoundedCornerShape(Corner.control),
    medium = RoundedCornerShape(Corner.row),
    large = RoundedCornerShape(Corner.card),
    extraLarge = RoundedCornerShape(Corner.panel),
)

// One typography per skin, built once.
private val typographies = Skin.entries.associateWith { alrerixTypography(it.sans, it.heading) }

/**
 * Only the token value "inter" selects Inter, and any other name falls back to Geist. getValue
 * throws if the skin's key is missing from WaTokens.skins.
 */
val Skin.sans: FontFamily
    get() = if (WaTokens.skins.getValue(key).sans == "inter") InterSans else GeistSans

/** The active skin's UI family, read from the provided palette. */
val SkinSans: FontFamily
    /**
     * This reads the composition local, so outside AlrerixTheme it yields the default palette's
     * skin, which is Original in light mode, as built by notesPalette().
     */
    @Composable get() = LocalNotesPalette.current.skin.sans

/** The skin's display family, as named by its tokens. */
val Skin.heading: FontFamily
    get() = when (WaTokens.skins.getValue(key).heading) {
        "geist-mono" -> GeistMono
        "inter" -> InterSans
        else -> GeistSans
    }

/**
 * This works like SkinSans but for the heading family, so it also follows whichever palette the
 * nearest provider supplies.
 */
val SkinHeading: FontFamily
    @Composable get() = LocalNotesPalette.current.skin.heading

/**
 * A drop shadow for the active theme.
 *
 * [WaElevation] carries a light and a dark tier; this picks by theme. An invisible tier draws
 * nothing, and a tier with no blur but some spread draws as a border instead of a shadow.
 */
fun Modifier.waElevation(level: WaElevation, shape: Shape, dark: Boolean): Modifier {
    // The tier is chosen only by the dark flag passed in, not by the current composition, so
    // callers must pass the same darkness the palette uses.
    val s = if (dark) level.dark else level.light
    if (!s.visible) return this
    // For example, a tier with blur 0dp and spread 1dp draws a 1dp outline in the tier colour
    // along the shape, with no shadow at all.
    if (s.blur == 0.dp && s.spread > 0.dp) return border(s.spread, s.color, shape)
    // Android's shadow renderer ignores spread, so the elevation comes from the larger of the
    // offset and half the blur. Alpha is amplified (clamped to 1) so the shadow stays visible.
    val color = s.color.copy(alpha = (s.color.alpha * 4f).coerceAtMost(1f))
    // Worked example: offsetY 2dp and blur 8dp give elevation max(2, 4) = 4dp. A token alpha of
    // 0.1 becomes 0.4, while 0.3 would clamp to 1. With clip = false, the content is not clipped
    // to the shape.
    return shadow(
        elevation = maxOf(s.offsetY, s.blur / 2),
        shape = shape,
        clip = false,
        ambientColor = color,
        spotColor = color,
    )
}

/**
 * The same shadow cast in [color] (for a shadow that matches a coloured fill), for the theme of the
 * current palette.
 */
fun Modifier.waElevation(level: WaElevation, shape: Shape, color: Color): Modifier = composed {
    val s = if (LocalNotesPalette.current.dark) level.dark else level.light
    if (!s.visible) Modifier
    else Modifier.shadow(maxOf(s.offsetY, s.blur / 2), shape, clip = false, ambientColor = color, spotColor = color)
}

/**
 * This replaces only the font family, so size, weight, line height and spacing all come from the
 * token style unchanged.
 */
private fun geistStyle(family: FontFamily, base: TextStyle): TextStyle = base.copy(fontFamily = family)

/** Display styles follow the skin's heading family. */
private fun title(family: FontFamily, base: TextStyle): TextStyle = base.copy(fontFamily = family)

/**
 * All fifteen Material text roles are overridden, so no Material default style survives. bodyLarge
 * shares titleMedium's bodyLg token but forces normal weight, which makes the two differ only in
 * weight.
 */
private fun alrerixTypography(family: FontFamily, heading: FontFamily) = Typography().copy(
    // Display roles.
    displayLarge = title(heading, WaTokens.Text.title),
    displayMedium = title(heading, WaTokens.Text.title),
    displaySmall = title(heading, WaTokens.Text.title),
    headlineLarge = title(heading, WaTokens.Text.title),
    headlineMedium = title(heading, WaTokens.Text.heading),
    headlineSmall = title(heading, WaTokens.Text.heading),
    titleLarge = title(heading, WaTokens.Text.heading),
    // Note titles use bodyLg in place.
    titleMedium = geistStyle(family, WaTokens.Text.bodyLg),
    titleSmall = title(heading, WaTokens.Text.section),
    // Body / secondary.
    bodyLarge = geistStyle(family, WaTokens.Text.bodyLg).copy(fontWeight = FontWeight.Normal),
    bodyMedium = geistStyle(family, WaTokens.Text.body),
    bodySmall = geistStyle(family, WaTokens.Text.meta),
    // Labels: chips, eyebrows, buttons.
    labelLarge = geistStyle(family, WaTokens.Text.label),
    labelMedium = geistStyle(family, WaTokens.Text.meta),
    labelSmall = geistStyle(family, WaTokens.Text.caption),
)

/**
 * By-role mapping of a [NotesPalette] into Material 3's ColorScheme.
 */
private fun lookColorScheme(p: NotesPalette): ColorScheme {
    // Starting from Material's default scheme means roles not set below, such as the error
    // containers, keep Material's stock light or dark colours.
    val base = if (p.dark) darkColorScheme() else lightColorScheme()
    // The scrim token's own alpha is discarded here, so the scrim role always carries a fully
    // opaque colour.
    val scrim = BrandInk.drawerScrim.copy(alpha = 1f) // drawer scrim, fully opaque.
    return base.copy(
        primary = p.primary,
        onPrimary = p.onPrimary,
        primaryContainer = p.selection,
        onPrimaryContainer = p.primary,
        inversePrimary = p.inverse.primary,
        secondary = p.accent2,
        onSecondary = p.onAccent,
        secondaryContainer = p.selection,
        onSecondaryContainer = p.primary,
        tertiary = p.ai,
        onTertiary = p.onPrimary,
        tertiaryContainer = p.chip,
        onTertiaryContainer = p.ai,
        background = p.canvas,
        onBackground = p.text,
        surface = p.raised,
        onSurface = p.text,
        surfaceVariant = p.surface,
        onSurfaceVariant = p.sec,
        surfaceTint = p.raised,
        inverseSurface = p.text,
        inverseOnSurface = p.canvas,
        error = p.err,
        onError = p.onPrimary,
        outline = p.edge,
        outlineVariant = p.edge2,
        scrim = scrim,
        surfaceBright = p.raised,
        surfaceDim = p.raised,
        surfaceContainerLowest = p.raised,
        surfaceContainerLow = p.sunken,
        surfaceContainer = p.surface,
        surfaceContainerHigh = p.raised,
        surfaceContainerHighest = p.raised,
    )
}

/** Resolves a skin and a light or dark theme to a palette, without needing composition. */
fun notesPalette(skin: Skin = Skin.Original, dark: Boolean = false): NotesPalette {
    // getValue throws for a skin whose key has no token entry, and this can also happen outside
    // composition because nothing here reads Compose state.
    val pair = WaTokens.skins.getValue(skin.key)
    // Each skin's token entry holds a light and a dark tier, and every colour field below is read
    // from the one tier chosen here.
    val t = if (dark) pair.dark else pair.light
    // The info colour is shared across skins and comes from the common colour tokens, with only
    // its light or dark tier chosen per theme.
    val info = WaTokens.Colors.info
    return NotesPalette(
        canvas = t.base,
        surface = t.surface,
        alt = t.alt,
        raised = t.raised,
        sunken = t.sunken,
        edge = t.edge,
        edge2 = t.edgeStrong,
        text = t.text,
        sec = t.textSecondary,
        ter = t.textTertiary,
        primary = t.primary,
        primaryHover = t.primaryHover,
        accent2 = t.accent2,
        onPrimary = t.onPrimary,
        dark = dark,
        selection = t.selection,
        chip = t.chip,
        hover = t.hover,
        pressed = t.pressed,
        track = t.track,
        ai = t.accent2,
        accent2Tint = t.accent2Tint,
        accent3 = t.accent3,
        accent3Tint = t.accent3Tint,
        onAccent = t.onAccent,
        onGlass = t.onGlass,
        ok = t.ok,
        err = t.error,
        warn = t.warning,
        info = if (dark) info.dark else info.light,
        skin = skin,
    )
}

/** Look is a layout decision (screen chrome, shapes), never a colour one. It goes through
 *  [CompositionLocalProvider] and reaches everything below. */
@Composable
fun AlrerixTheme(
    dark: Boolean? = null,
    skin: Skin? = null,
    look: WaLook? = null,
    content: @Composable () -> Unit,
) {
    // The context is used both to initialise preferences and to decide whether the theme sits
    // inside an Activity.
    val ctx = LocalContext.current
    // A self-hosted entry point brings no bootstrap, so the theme loads the preferences itself
    // instead of reading their defaults.
    if (dark == null) remember {
        // Wrapping the calls in remember runs them once while this call stays in composition
        // rather than on every recomposition. They must run before ThemeController.mode,
        // ThemeController.skin and LookSwitch.look are read below. The trailing true only gives
        // remember a value to keep.
        ThemeController.init(ctx)
        AppSettings.init(ctx)
        LookSwitch.init(ctx)
        true
    }
    // Outside an Activity the look is pinned to Clásica instead of read from LookSwitch.
    val activeLook = look ?: if (ctx.activity() == null) WaLook.Clasica else LookSwitch.look
    // Report the system's night mode to the controller; callers that pin a mode skip this.
    val systemDark = isSystemInDarkTheme()
    // SideEffect runs after each successful composition, so the controller learns the system state
    // afterwards. The current frame reads systemDark directly for ThemeMode.System.
    if (dark == null) SideEffect { ThemeController.systemDark = systemDark }
    // For example, mode Dark on a light system gives true, and mode System follows
    // isSystemInDarkTheme. A non-null dark argument bypasses the controller entirely.
    val isDark = dark ?: when (ThemeController.mode) {
        ThemeMode.Light -> false; ThemeMode.Dark -> true; ThemeMode.System -> systemDark
    }
    val configuration = LocalConfiguration.current
    // Re-read on every configuration change: [AppSettings] is an in-memory singleton, not
    // Compose state, so without keying this on [configuration] a write would never be read again.
    val highContrast = remember(configuration) { AppSettings.highContrast(ctx) }
    // An explicit skin argument wins over the controller's stored skin.
    val base = notesPalette(skin ?: ThemeController.skin, isDark)
    // High contrast strengthens each tier by one step: outlines take edge2, secondary text takes
    // the main text colour, and faint text takes the former secondary colour.
    val palette = if (highContrast) base.copy(edge = base.edge2, sec = base.text, ter = base.sec) else base
    // Paneles runs on the canvas: [surface] follows the canvas there.
    val themedPalette = if (activeLook == WaLook.Paneles) palette.copy(surface = palette.canvas) else palette
    // The reduced-motion flag is read here once and reused for both the motion scheme and the
    // LocalReducedMotion value, so the two always agree.
    val reducedMotion = rememberSystemReducedMotion()
    CompositionLocalProvider(
        LocalNotesPalette provides themedPalette,
        LocalReducedMotion provides reducedMotion,
        LocalWaLook provides activeLook,
    ) {
        // Clásica keeps the standard motion scheme; reduce-motion swaps to a near-instant one,
        // everything else gets expressive springs.
        val motionScheme = when {
            // Clásica is checked first, so it keeps the standard scheme even when reduced motion
            // is on. Only the other looks switch to ReducedMotionScheme.
            activeLook == WaLook.Clasica -> MotionScheme.standard()
            reducedMotion -> ReducedMotionScheme
            else -> MotionScheme.expressive()
        }
        // Typography follows the skin.
        MaterialExpressiveTheme(
            colorScheme = lookColorScheme(themedPalette),
            motionScheme = motionScheme,
            shapes = lookShapes(activeLook),
            typography = typographies.getValue(themedPalette.skin),
        ) {
            // The ripple is drawn in the shape of the pressed element.
            CompositionLocalProvider(LocalIndication provides ShapedRipple) {
                // The content is composed inside every provider above, so it sees the themed
                // palette, the look, the motion flag, the Material theme and the shaped ripple
                // together.
                PanelesTheme(themedPalette, reducedMotion, content)
            }
        }
    }
}
