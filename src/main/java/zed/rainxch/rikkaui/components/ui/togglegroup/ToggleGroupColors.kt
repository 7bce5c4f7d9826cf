/*
 * Bundles a background, foreground and border color; being private, it is visible only within this
 * file.
 */
package zed.rainxch.rikkaui.components.ui.togglegroup

import androidx.compose.ui.graphics.Color

internal data class ToggleGroupColors(
    val background: Color,
    val foreground: Color,
    val border: Color,
)
