/*
 * Holds a background and foreground color plus a border flag; being private, it is visible only
 * within this file.
 */
package zed.rainxch.rikkaui.components.ui.topappbar

import androidx.compose.ui.graphics.Color

internal data class TopAppBarColors(
    val background: Color,
    val foreground: Color,
    val hasBorder: Boolean,
)
