/*
 * Draws a determinate horizontal progress bar in Compose: the caller's fraction is clamped, theme
 * colors replace unspecified ones, and an animated float sets the width of a fill box inside a
 * rounded track. resolveAnimationSpec maps the chosen ProgressAnimation to a snap or to the
 * theme's tween or spring spec. The semantics and percentage text use the clamped target, not the
 * animated value. Screen readers therefore report the destination while the visible fill is still
 * moving.
 */
package zed.rainxch.rikkaui.components.ui.progress

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.RikkaMotion
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * Horizontal progress bar accepting values in the `[0f, 1f]` range.
 *
 * Out-of-range inputs are coerced into bounds rather than throwing.
 *
 * Width fills available space by default — pass a [modifier] with an
 * explicit `Modifier.width(...)` (or `Modifier.fillMaxWidth(fraction)`)
 * to constrain it.
 *
 * Determinate only; the fill animates according to [animation].
 *
 * The semantics block exposes the coerced value (so an out-of-range
 * input doesn't reach TalkBack as e.g. `1.05`), plus a label-aware
 * state description.
 */
@Composable
fun Progress(
    progress: Float,
    modifier: Modifier = Modifier,
    trackColor: Color = Color.Unspecified,
    fillColor: Color = Color.Unspecified,
    height: Dp = 8.dp,
    animation: ProgressAnimation = ProgressAnimation.Spring,
    /**
     * Optional human-readable label used as the leading segment of the
     * state description (e.g. "Upload"). When empty, a generic
     * "Progress: N%" string is emitted.
     */
    label: String = "",
) {
    // Every later value derives from this clamped fraction, so an input of 1.05 behaves exactly
    // like 1.0.
    val coerced = progress.coerceIn(0f, 1f)
    val motion = RikkaTheme.motion
    val colors = RikkaTheme.colors
    val shapes = RikkaTheme.shapes

    // Color.Unspecified acts as the "use theme default" sentinel, so an explicit color always wins
    // over the theme.
    val resolvedTrack = if (trackColor != Color.Unspecified) trackColor else colors.muted
    val resolvedFill = if (fillColor != Color.Unspecified) fillColor else colors.primary

    // When coerced changes, the animation runs from the current displayed value toward the new
    // target using the spec resolved on this recomposition.
    val animated = animateFloatAsState(
        targetValue = coerced,
        animationSpec = resolveAnimationSpec(animation, motion),
    )

    // toInt truncates rather than rounds, so 0.456 becomes 45 and only a full 1.0 reads as 100.
    val percent = (coerced * 100f).toInt()

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(shapes.full)
            .background(resolvedTrack, shapes.full)
            .semantics(mergeDescendants = true) {
                // This reports the target value immediately, even while the animated fill lags
                // behind it.
                progressBarRangeInfo = ProgressBarRangeInfo(current = coerced, range = 0f..1f)
                stateDescription = if (label.isNotEmpty()) {
                    "$label: $percent%"
                } else {
                    "Progress: $percent%"
                }
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // Skip the inner Box when the displayed value is 0. The track
        // continues to render (outer Box) but doesn't allocate a useless
        // 0-width child.
        if (animated.value > 0f) {
            // The fraction is taken of the outer track's width, and the CenterStart alignment
            // anchors the fill to the start edge, so it grows from there.
            Box(
                modifier = Modifier
                    .fillMaxWidth(animated.value)
                    .height(height)
                    .clip(shapes.full)
                    .background(resolvedFill, shapes.full),
            )
        }
    }
}

/**
 * Exhaustive `when` over [ProgressAnimation]: adding a new variant trips
 * a compile error rather than silently falling back.
 */
@Composable
private fun resolveAnimationSpec(
    animation: ProgressAnimation,
    motion: RikkaMotion,
): AnimationSpec<Float> = when (animation) {
    // snap jumps straight to the target with no intermediate frames.
    ProgressAnimation.None -> snap()
    ProgressAnimation.Tween -> motion.tweenDefault
    ProgressAnimation.Spring -> motion.springDefault
}
