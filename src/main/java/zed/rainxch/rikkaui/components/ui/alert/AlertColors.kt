/*
 * Groups the three colours an alert draws: background, border and foreground.
 */
package zed.rainxch.rikkaui.components.ui.alert

import androidx.compose.ui.graphics.Color

internal data class AlertColors(
  val background: Color,
  val border: Color,
  val foreground: Color,
)
