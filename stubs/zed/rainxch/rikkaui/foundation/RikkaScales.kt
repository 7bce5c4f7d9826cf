/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the shape, spacing, elevation and border-width scales that RikkaTheme provides.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Corner shapes from small to extra large, and the fully rounded pill. */
@Immutable
data class RikkaShapes(
    val sm: Shape = RoundedCornerShape(6.dp),
    val md: Shape = RoundedCornerShape(8.dp),
    val lg: Shape = RoundedCornerShape(12.dp),
    val xl: Shape = RoundedCornerShape(16.dp),
    val full: Shape = CircleShape,
)

/** Gaps and paddings from extra small to extra large. */
@Immutable
data class RikkaSpacing(
    val xs: Dp = 4.dp,
    val sm: Dp = 8.dp,
    val md: Dp = 12.dp,
    val lg: Dp = 16.dp,
    val xl: Dp = 24.dp,
)

/** Shadow heights: low for raised cards, high for floating buttons and menus. */
@Immutable
data class RikkaElevation(
    val low: Dp = 2.dp,
    val high: Dp = 8.dp,
)

/** Stroke widths for outlines and dividers. */
@Immutable
data class RikkaBorderWidth(
    val thin: Dp = 1.dp,
)
