/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * Icon draws a vector image at a square size in the content colour.
 */
package zed.rainxch.rikkaui.components.ui.icon

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** [imageVector] at [size], tinted [tint] (the content colour by default). */
@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = Color.Unspecified,
) {
    val ink = when {
        tint != Color.Unspecified -> tint
        LocalContentColor.current != Color.Unspecified -> LocalContentColor.current
        else -> RikkaTheme.colors.onBackground
    }
    Image(imageVector, contentDescription, modifier.size(size), colorFilter = ColorFilter.tint(ink))
}
