/*
 * Groups the background, foreground and border colors used together for one badge.
 */
package zed.rainxch.rikkaui.components.ui.badge

import androidx.compose.ui.graphics.Color

internal data class BadgeColors(
    val background: Color,
    val foreground: Color,
    val border: Color,
)
