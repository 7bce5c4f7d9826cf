/*
 * Sizes a Canvas to span the full width or height, with the other side set by the thickness, and
 * draws one line along its center. The line uses the theme border color unless a color is passed,
 * and a dash pattern that depends on the style.
 */
package zed.rainxch.rikkaui.components.ui.separator

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * Draws a separator line via [Canvas], using [PathEffect] for dashed/dotted
 * patterns.
 *
 * @param modifier [Modifier] applied to the underlying [Canvas].
 * @param orientation Line direction. Defaults to [SeparatorOrientation.Horizontal].
 * @param color Line color. Defaults to [RikkaTheme.colors].border.
 * @param thickness Line thickness in [Dp]. Defaults to 1.dp.
 * @param style Visual pattern. Defaults to [SeparatorStyle.Solid].
 */
@Composable
fun Separator(
    modifier: Modifier = Modifier,
    orientation: SeparatorOrientation = SeparatorOrientation.Horizontal,
    color: Color = Color.Unspecified,
    thickness: Dp = 1.dp,
    style: SeparatorStyle = SeparatorStyle.Solid,
) {
    // Color.Unspecified is the default and means the theme border color; any other color passed in
    // is used as is.
    val resolvedColor = if (color != Color.Unspecified) color else RikkaTheme.colors.border

    // The caller's modifier comes first, so its padding or size limits bound the full-length fill
    // and the fixed cross-axis thickness added after it.
    val sizedModifier = when (orientation) {
        SeparatorOrientation.Horizontal -> modifier
            .then(Modifier.fillMaxWidth().height(thickness))
        SeparatorOrientation.Vertical -> modifier
            .then(Modifier.fillMaxHeight().width(thickness))
    }

    // Empty clearAndSetSemantics removes the line from the accessibility tree, since it is purely
    // decorative.
    Canvas(
        modifier = sizedModifier.clearAndSetSemantics { },
    ) {
        // Dash intervals are raw pixels, not dp, so dashes look smaller on denser screens; Solid
        // passes null for a plain stroke.
        val pathEffect = when (style) {
            SeparatorStyle.Solid -> null
            SeparatorStyle.Dashed -> PathEffect.dashPathEffect(floatArrayOf(8f, 4f))
            SeparatorStyle.Dotted -> PathEffect.dashPathEffect(floatArrayOf(2f, 2f))
        }
        val strokeWidth = thickness.toPx()
        // A stroke is centered on its path, so placing the path at half the stroke width keeps it
        // inside the canvas; for example, 1.dp at density 2 gives a 2px stroke at 1px, covering 0
        // to 2.
        val centerOffset = strokeWidth / 2f

        when (orientation) {
            SeparatorOrientation.Horizontal -> drawLine(
                color = resolvedColor,
                start = Offset(0f, centerOffset),
                end = Offset(size.width, centerOffset),
                strokeWidth = strokeWidth,
                pathEffect = pathEffect,
            )
            SeparatorOrientation.Vertical -> drawLine(
                color = resolvedColor,
                start = Offset(centerOffset, 0f),
                end = Offset(centerOffset, size.height),
                strokeWidth = strokeWidth,
                pathEffect = pathEffect,
            )
        }
    }
}
