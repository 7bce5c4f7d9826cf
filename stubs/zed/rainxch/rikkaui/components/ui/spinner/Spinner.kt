/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * Spinner is an indeterminate busy mark, a three-quarter ring turning once a second.
 */
package zed.rainxch.rikkaui.components.ui.spinner

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** Spinner sizes: 16, 24 and 32 dp. */
enum class SpinnerSize { Sm, Default, Lg }

/** A turning ring in [color] (the content colour by default), announced as busy with [label]. */
@Composable
fun Spinner(
    modifier: Modifier = Modifier,
    size: SpinnerSize = SpinnerSize.Default,
    color: Color = Color.Unspecified,
    label: String = "Loading",
) {
    val side = when (size) {
        SpinnerSize.Sm -> 16.dp
        SpinnerSize.Default -> 24.dp
        SpinnerSize.Lg -> 32.dp
    }
    val ink = when {
        color != Color.Unspecified -> color
        LocalContentColor.current != Color.Unspecified -> LocalContentColor.current
        else -> RikkaTheme.colors.primary
    }
    val turn by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "spinner-turn",
    )
    Canvas(
        modifier.size(side).semantics {
            contentDescription = label
            progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
        },
    ) {
        val stroke = side.toPx() / 8f
        rotate(turn) {
            drawArc(
                color = ink,
                startAngle = 0f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = androidx.compose.ui.geometry.Offset(stroke / 2f, stroke / 2f),
                size = androidx.compose.ui.geometry.Size(this.size.width - stroke, this.size.height - stroke),
                style = Stroke(width = stroke, cap = StrokeCap.Round),
            )
        }
    }
}
