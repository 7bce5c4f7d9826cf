/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the colour set its widgets read through RikkaTheme.colors. Written from the callers: PanelesLook
 * builds one from the app palette and the library's widgets read the roles and their "on" colours.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The library's colour roles. Each `xxxForeground` is the colour drawn on `xxx`, also readable as
 * `onXxx`. The hover and pressed tints of the filled roles are Unspecified unless given; widgets
 * then tint the container themselves. [edge2] is the stronger outline (the border by default) and
 * [ring] the focus ring (the primary colour by default).
 */
@Immutable
data class RikkaColors(
    val background: Color,
    val foreground: Color,
    val surface: Color,
    val surfaceForeground: Color,
    val primary: Color,
    val primaryForeground: Color,
    val secondary: Color,
    val secondaryForeground: Color,
    val muted: Color,
    val mutedForeground: Color,
    val destructive: Color,
    val destructiveForeground: Color,
    val warning: Color,
    val warningForeground: Color,
    val success: Color,
    val successForeground: Color,
    val border: Color,
    val accent: Color,
    val overlay: Color,
    val onOverlay: Color,
    val background2: Color,
    val primarySelection: Color,
    val primarySelectionForeground: Color,
    val destructiveSubtle: Color,
    val destructiveAction: Color,
    val destructiveActionOnDark: Color,
    val hover: Color,
    val pressed: Color,
    val edge2: Color = border,
    val ring: Color = primary,
    val primaryHover: Color = Color.Unspecified,
    val primaryPressed: Color = Color.Unspecified,
    val secondaryHover: Color = Color.Unspecified,
    val secondaryPressed: Color = Color.Unspecified,
    val destructiveHover: Color = Color.Unspecified,
    val destructivePressed: Color = Color.Unspecified,
) {
    val onBackground: Color get() = foreground
    val onSurface: Color get() = surfaceForeground
    val onPrimary: Color get() = primaryForeground
    val onSecondary: Color get() = secondaryForeground
    val onMuted: Color get() = mutedForeground
    val onDestructive: Color get() = destructiveForeground
}
