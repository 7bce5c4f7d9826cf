package zed.rainxch.rikkaui.components.ui.toggle

import androidx.compose.ui.unit.Dp

/**
 * Track and thumb size metrics for the toggle.
 */
internal data class ToggleSizeValues(
    val trackWidth: Dp,
    val trackHeight: Dp,
    val thumbSize: Dp,
    val thumbPadding: Dp,
)
