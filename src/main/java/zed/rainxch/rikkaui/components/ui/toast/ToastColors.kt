/*
 * Groups the single accent color for a toast; visible only inside this module.
 */
package zed.rainxch.rikkaui.components.ui.toast

import androidx.compose.ui.graphics.Color

internal data class ToastColors(
    val accent: Color,
)
