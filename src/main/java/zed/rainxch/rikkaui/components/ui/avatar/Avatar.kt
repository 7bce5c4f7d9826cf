/*
 * Draws a circular avatar that shows the fallback text centred on a muted background, with an
 * optional coloured status dot near the bottom-right. The size picks the diameter and text style,
 * and the status picks the dot colour. Both feed one modifier chain on a Box. Alpha and scale
 * start at hidden targets on the first frame, then animate to 1 once appeared flips.
 */
package zed.rainxch.rikkaui.components.ui.avatar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.components.ui.text.TextVariant
import zed.rainxch.rikkaui.foundation.RikkaTheme

@Composable
fun Avatar(
    fallback: String,
    modifier: Modifier = Modifier,
    size: AvatarSize = AvatarSize.Default,
    animation: AvatarAnimation = AvatarAnimation.FadeIn,
    status: AvatarStatus? = null,
    label: String? = null,
) {
    val sizeValues = resolveSizeValues(size)
    val shape = RikkaTheme.shapes.full
    val motion = RikkaTheme.motion

    // Whether the entrance animation has played
    var appeared by remember { mutableStateOf(false) }

    // The Unit key never changes, so this runs once after the first composition. Because the first
    // frame has already used the hidden targets, the animations have a start value to move from.
    LaunchedEffect(Unit) {
        appeared = true
    }

    // Animation target values
    val targetAlpha = if (animation == AvatarAnimation.None || appeared) 1f else 0f
    // Only Scale starts from zero size. Every other animation keeps scale at 1, so FadeIn changes
    // opacity alone.
    val targetScale = when {
        animation == AvatarAnimation.None || appeared -> 1f
        animation == AvatarAnimation.Scale -> 0f
        else -> 1f
    }

    val alpha by animateFloatAsState(
        targetValue = targetAlpha,
        animationSpec = motion.tweenEnter,
    )

    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = motion.springDefault,
    )

    // Resolve status dot color
    val statusColor = resolveStatusColor(status)

    // Content description for accessibility
    val contentDesc = buildString {
        // For example, a null label, fallback "JD" and status Online give "JD, Online".
        append(label ?: fallback)
        if (status != null) append(", ").also { append(status.name) }
    }

    // Build modifier chain for the avatar frame
    val frameModifier = modifier
        .semantics { contentDescription = contentDesc }
        .size(sizeValues.diameter)
        .graphicsLayer {
            // Set in the graphics layer, so alpha and scale change only the drawing, not the
            // measured size.
            this.alpha = alpha
            scaleX = scale
            scaleY = scale
        }
        .background(RikkaTheme.colors.muted, shape)
        .clip(shape)
        .then(
            if (statusColor != null) {
                Modifier.drawBehind {
                    // For a 40-unit width the radius is 6, the offset is 10.2 and the centre is
                    // (29.8, 29.8), so the whole dot lies just inside the circle. The dot comes
                    // after clip in the chain, so any part past the circular shape is cut away.
                    val dotRadius = this.size.width * 0.15f
                    val dotOffset = dotRadius * 1.7f // position dot at bottom-right edge
                    val dotCx = this.size.width - dotOffset
                    val dotCy = this.size.height - dotOffset
                    drawCircle(
                        color = statusColor,
                        radius = dotRadius,
                        center = Offset(dotCx, dotCy),
                    )
                }
            } else {
                Modifier
            }
        )

    Box(
        modifier = frameModifier,
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = fallback,
            variant = sizeValues.textVariant,
            color = RikkaTheme.colors.onMuted,
        )
    }
}

/**
 * Exhaustive over AvatarSize, so any new size entry needs a matching diameter and text variant
 * here.
 */
private fun resolveSizeValues(size: AvatarSize): AvatarSizeValues = when (size) {
    AvatarSize.Sm -> AvatarSizeValues(32.dp, TextVariant.Small)
    AvatarSize.Default -> AvatarSizeValues(40.dp, TextVariant.P)
    AvatarSize.Lg -> AvatarSizeValues(48.dp, TextVariant.Large)
}

// Color of the status dot, or null when no status is shown
@Composable
private fun resolveStatusColor(status: AvatarStatus?): Color? = when (status) {
    AvatarStatus.Online -> RikkaTheme.colors.success
    AvatarStatus.Offline -> RikkaTheme.colors.onMuted
    AvatarStatus.Busy -> RikkaTheme.colors.destructive
    null -> null
}
