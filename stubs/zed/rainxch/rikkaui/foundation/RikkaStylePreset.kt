/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * a style preset bundles the shapes, spacing, type scale and motion a theme is built from.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.runtime.Immutable

/** One coherent set of scales for RikkaTheme. */
@Immutable
data class RikkaStyle(
    val shapes: RikkaShapes,
    val spacing: RikkaSpacing,
    val typeScale: RikkaTypeScale,
    val motion: RikkaMotion,
)

/** The library's ready-made styles. */
enum class RikkaStylePreset(val style: RikkaStyle) {
    /** The standard scales with quick, responsive motion. */
    Default(RikkaStyle(RikkaShapes(), RikkaSpacing(), RikkaTypeScale(), RikkaMotionPresets.snappy())),
}
