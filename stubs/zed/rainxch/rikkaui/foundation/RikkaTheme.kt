/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * RikkaTheme provides the colours, type, spacing, shapes, motion and elevation the library's
 * widgets read, through composition locals, and the RikkaTheme object reads them back. The
 * content colour and text style start at the theme's foreground and body style.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

val LocalRikkaColors = staticCompositionLocalOf { RikkaPalettes.zincLight }
val LocalRikkaTypography = staticCompositionLocalOf { rikkaTypography() }
val LocalRikkaSpacing = staticCompositionLocalOf { RikkaSpacing() }
val LocalRikkaShapes = staticCompositionLocalOf { RikkaShapes() }
val LocalRikkaElevation = staticCompositionLocalOf { RikkaElevation() }
val LocalRikkaBorderWidth = staticCompositionLocalOf { RikkaBorderWidth() }

/** The colour text and icons take when no colour is given. */
val LocalContentColor = compositionLocalOf { Color.Unspecified }

/** The style text takes when no style is given. */
val LocalTextStyle = compositionLocalOf { TextStyle.Default }

/** Reads the values the nearest [RikkaTheme] provides. */
object RikkaTheme {
    val colors: RikkaColors
        @Composable @ReadOnlyComposable get() = LocalRikkaColors.current
    val typography: RikkaTypography
        @Composable @ReadOnlyComposable get() = LocalRikkaTypography.current
    val spacing: RikkaSpacing
        @Composable @ReadOnlyComposable get() = LocalRikkaSpacing.current
    val shapes: RikkaShapes
        @Composable @ReadOnlyComposable get() = LocalRikkaShapes.current
    val motion: RikkaMotion
        @Composable @ReadOnlyComposable get() = LocalRikkaMotion.current
    val elevation: RikkaElevation
        @Composable @ReadOnlyComposable get() = LocalRikkaElevation.current
    val borderWidth: RikkaBorderWidth
        @Composable @ReadOnlyComposable get() = LocalRikkaBorderWidth.current
}

/** Provides a theme to [content]; anything not given keeps the default style preset's value. */
@Composable
fun RikkaTheme(
    colors: RikkaColors = RikkaPalettes.zincLight,
    typography: RikkaTypography = rikkaTypography(sizes = RikkaStylePreset.Default.style.typeScale),
    spacing: RikkaSpacing = RikkaStylePreset.Default.style.spacing,
    shapes: RikkaShapes = RikkaStylePreset.Default.style.shapes,
    motion: RikkaMotion = RikkaStylePreset.Default.style.motion,
    elevation: RikkaElevation = RikkaElevation(),
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalRikkaColors provides colors,
        LocalRikkaTypography provides typography,
        LocalRikkaSpacing provides spacing,
        LocalRikkaShapes provides shapes,
        LocalRikkaMotion provides motion,
        LocalRikkaElevation provides elevation,
        LocalContentColor provides colors.foreground,
        LocalTextStyle provides typography.p,
        content = content,
    )
}
