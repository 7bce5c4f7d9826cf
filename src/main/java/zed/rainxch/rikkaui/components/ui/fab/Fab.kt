/*
 * Draws a floating action button as a clickable Row whose container color, shadow elevation and
 * scale animate from hover and press state, all read from one interaction source. The main Fab
 * folds loading into an effective enabled flag, resolves the base colors, applies hover or press
 * tints, and picks a spring. It then builds one modifier chain: scale layer, merged semantics,
 * shadow, background, clip, click handling, minimum size and padding. The icon overload reads icon
 * size from the same size values and hands everything to the main Fab. resolveVariantColors maps
 * each variant to FabColorValues built from theme colors, with disabled colors as alpha-reduced
 * copies of the enabled ones.
 */
package zed.rainxch.rikkaui.components.ui.fab

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.icon.Icon
import zed.rainxch.rikkaui.components.ui.spinner.Spinner
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.LocalTextStyle
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * Rikka UI Floating Action Button.
 *
 * A primary action button — typically anchored at a corner of the screen.
 * - Shape taken from `shapes.xl`.
 * - [variant]-driven container/content colors.
 * - [size]-driven minimum size, padding and content spacing.
 * - [animation] drives the press spring (none / scale / bouncy scale).
 *
 * The [content] slot accepts any composable and is placed in a horizontal
 * Row. When [loading] is true the [Spinner] is rendered first, followed
 * by [content]. When non-loading callers typically pass a single Icon
 * and optional Text:
 *
 * ```
 * Fab(
 *   label = "Add file",
 *   onClick = { ... },
 *   variant = FabVariant.Secondary,
 * ) {
 *   Icon(imageVector = ..., contentDescription = null)
 *   Text(text = "Add")
 * }
 * ```
 *
 * **Accessibility:**
 * - The semantics role is always `Button`.
 * - `contentDescription = label` is set only when [label] is not empty.
 * - When disabled, `disabled()` is applied.
 * - The row uses `mergeDescendants = true` so the inner Icon, Text, and
 *   Spinner collapse into a single a11y node.
 *
 * **Motion:**
 * - [animation] = [FabAnimation.None] skips the press spring;
 *   [FabAnimation.Scale] (default) plays the default spring;
 *   [FabAnimation.Bounce] plays the more bouncy spring.
 *
 * @param label Accessibility label / `contentDescription` — REQUIRED.
 *   Pass an empty string only when the FAB is purely decorative.
 * @param onClick Invoked on tap.
 * @param modifier Modifier chain.
 * @param variant Visual variant (default / secondary / surface /
 *   destructive).
 * @param size Size of the FAB.
 * @param animation Press animation (none / scale / bounce).
 * @param enabled When false the FAB is non-interactive and rendered with
 *   the disabled colors.
 * @param loading When true a leading [Spinner] is rendered before
 *   [content] and the FAB is non-interactive.
 * @param colors Color values. Defaults to `FabDefaults.colors(variant)`.
 * @param elevation Default elevation. Defaults to `RikkaTheme.elevation.high`.
 * @param interactionSource Optional interaction source for hover /
 *   press observation. When null an internal one is created.
 * @param content The leading icon (and optional label text) drawn
 *   inside the FAB, laid out horizontally.
 */
@Composable
fun Fab(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: FabVariant = FabVariant.Default,
    size: FabSize = FabSize.Default,
    animation: FabAnimation = FabAnimation.Scale,
    enabled: Boolean = true,
    loading: Boolean = false,
    colors: FabColorValues = FabDefaults.colors(variant),
    elevation: Dp = RikkaTheme.elevation.high,
    interactionSource: MutableInteractionSource? = null,
    content: @Composable () -> Unit,
) {
    // The clickable below emits into this same source, so the hover and press states collected
    // from it describe this Row. When the caller passes none, remember keeps one instance across
    // recompositions so an in-progress press is not lost.
    val internalInteractionSource = interactionSource ?: remember { MutableInteractionSource() }
    // Loading overrides enabled. For example, enabled = true with loading = true gives false. That
    // disables clicks, the hover and press tints, the press scale and the hover elevation bump,
    // and marks the semantics node disabled.
    val effectiveEnabled = enabled && !loading

    // These states only become true while effectiveEnabled is true, because the clickable is
    // disabled otherwise and emits no interactions.
    val isHovered by internalInteractionSource.collectIsHoveredAsState()
    val isPressed by internalInteractionSource.collectIsPressedAsState()

    val motion = RikkaTheme.motion
    val sizeValues = FabDefaults.sizeValues(size)
    val shape = RikkaTheme.shapes.xl

    // ── Hover / press color override ──────────────────────────────────────────
    // Per-state override colors win when specified; otherwise the theme's
    // motion alpha is used to tint the container toward `onBackground`.
    val theme = RikkaTheme.colors
    // Base colors are chosen by effectiveEnabled rather than enabled, so a loading FAB gets the
    // same colors as a disabled one. The content color is never animated and switches at once.
    var effectiveContainerColor = colors.container(effectiveEnabled)
    val effectiveContentColor = colors.content(effectiveEnabled)

    // Tints are applied only when the FAB is interactive, so a disabled or loading FAB keeps its
    // plain container color.
    if (effectiveEnabled) {
        effectiveContainerColor =
            when {
                // Press is tested before hover, so pressing while the pointer hovers shows the
                // pressed color.
                isPressed ->
                    if (colors.pressedContainerColor != Color.Unspecified) {
                        colors.pressedContainerColor
                    } else {
                        // The blend fraction is 1 minus the theme alpha, so a smaller alpha gives
                        // a stronger tint. For example, a pressAlpha of 0.88 moves the container
                        // 12% of the way toward onBackground.
                        lerp(effectiveContainerColor, theme.onBackground, 1f - motion.pressAlpha)
                    }
                isHovered ->
                    if (colors.hoverContainerColor != Color.Unspecified) {
                        colors.hoverContainerColor
                    } else {
                        // Same blend as the press case, using hoverAlpha instead.
                        lerp(effectiveContainerColor, theme.onBackground, 1f - motion.hoverAlpha)
                    }
                else -> effectiveContainerColor
            }
    }

    // ── Motion ────────────────────────────────────────────────────────────────
    val animationSpec: AnimationSpec<Float>? =
        when (animation) {
            // Null means no spring is chosen. The animateFloatAsState call then falls back to a
            // plain spring(), but its target stays at 1.0f for None, so nothing moves.
            FabAnimation.None -> null
            FabAnimation.Scale -> motion.springDefault
            FabAnimation.Bounce -> motion.springBouncy
        }

    val pressScale =
        when {
            // Anything not interactive, or set to None, stays at full size before press state is
            // even checked.
            !effectiveEnabled || animation == FabAnimation.None -> 1.0f
            isPressed ->
                when (animation) {
                    // This branch keeps the when over FabAnimation exhaustive; the outer branch
                    // has already returned 1.0f for None.
                    FabAnimation.None -> 1.0f
                    FabAnimation.Scale -> motion.pressScaleSubtle
                    FabAnimation.Bounce -> motion.pressScaleBouncy
                }
            else -> 1.0f
        }

    // On press the target drops to the theme's press scale. On release it returns to 1.0f, and the
    // chosen spring carries the value between the two.
    val pressScaleAnimated by animateFloatAsState(
        targetValue = pressScale,
        animationSpec = animationSpec ?: spring(),
    )

    // A tween over the theme's default duration makes hover, press and enable changes fade instead
    // of jumping.
    val animatedContainerColor by animateColorAsState(
        targetValue = effectiveContainerColor,
        animationSpec = tween(motion.durationDefault),
    )

    // Hover elevation jump.
    val animatedElevation by animateFloatAsState(
        targetValue = (elevation + if (isHovered && effectiveEnabled) 2.dp else 0.dp).value,
        animationSpec = tween(motion.durationDefault),
    )

    // With None, no graphics layer is added at all, not even one at scale 1.
    val graphicsModifier =
        if (animation == FabAnimation.None) {
            Modifier
        } else {
            // The scale is applied in a graphics layer, so it changes drawing around the center
            // without changing the measured size. Because the layer comes before shadow and
            // background in the chain, the shadow and fill scale with it.
            Modifier.graphicsLayer {
                scaleX = pressScaleAnimated
                scaleY = pressScaleAnimated
            }
        }

    // Order matters in this chain. The shadow is drawn before clip, so clipping does not cut it
    // off. The clip bounds the click area to the shape. defaultMinSize wraps the padding, so the
    // minimum size includes it. Vertical padding is zero, so the height comes from minSize or the
    // content. The indication is null, so the only press feedback is color and scale.
    Row(
        modifier =
            modifier
                .then(graphicsModifier)
                // Merge the inner Icon, Text, and Spinner so the screen
                // reader announces a single "button" node instead of
                // one per child.
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    // An empty label sets no contentDescription, leaving the merged node with only
                    // what its children contribute.
                    if (label.isNotEmpty()) {
                        contentDescription = label
                    }
                    // Marks the merged node disabled whenever the FAB is disabled or loading.
                    if (!effectiveEnabled) disabled()
                }
                .shadow(elevation = animatedElevation.dp, shape = shape)
                .background(animatedContainerColor, shape)
                .clip(shape)
                .clickable(
                    interactionSource = internalInteractionSource,
                    indication = null,
                    enabled = effectiveEnabled,
                    role = Role.Button,
                    onClick = onClick,
                )
                .defaultMinSize(
                    minWidth = sizeValues.minSize,
                    minHeight = sizeValues.minSize,
                )
                .padding(horizontal = sizeValues.horizontalPadding, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(sizeValues.contentSpacing, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Children that read these locals pick up the variant's content color and the small
        // typography without taking parameters.
        CompositionLocalProvider(
            LocalContentColor provides effectiveContentColor,
            LocalTextStyle provides RikkaTheme.typography.small,
        ) {
            // The spinner always comes before content. In the icon overload, that means loading
            // shows the spinner followed by the optional label text.
            if (loading) {
                Spinner(
                    size = sizeValues.spinnerSize,
                    label = "Loading",
                )
            }
            content()
        }
    }
}

/**
 * Convenience overload: a leading [icon] is rendered inside the FAB and
 * an optional [label] text accompanies it when [expanded] is true.
 *
 * The [label] doubles as the accessibility contentDescription, so it is
 * always passed to the underlying FAB regardless of [expanded]. When
 * [expanded] is false the label text is hidden visually but still
 * announced. An empty label sets no contentDescription.
 *
 * @param icon The leading icon.
 * @param label Accessibility label / `contentDescription`.
 * @param onClick Invoked on tap.
 * @param modifier Modifier chain.
 * @param variant Visual variant.
 * @param size FAB size.
 * @param animation Press animation flavor.
 * @param expanded When true the [label] text is rendered next to the
 *   icon. When false the text is hidden visually but still announced by
 *   screen readers.
 * @param enabled When false the FAB is non-interactive.
 * @param loading When true the leading icon is replaced by a Spinner.
 * @param colors Color values.
 * @param elevation Default elevation.
 * @param interactionSource Optional interaction source.
 */
@Composable
fun Fab(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: FabVariant = FabVariant.Default,
    size: FabSize = FabSize.Default,
    animation: FabAnimation = FabAnimation.Scale,
    expanded: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    colors: FabColorValues = FabDefaults.colors(variant),
    elevation: Dp = RikkaTheme.elevation.high,
    interactionSource: MutableInteractionSource? = null,
) {
    // Resolved here only for iconSize; the main Fab resolves the same size values again for its
    // own layout.
    val sizeValues = FabDefaults.sizeValues(size)
    Fab(
        label = label,
        onClick = onClick,
        modifier = modifier,
        variant = variant,
        size = size,
        animation = animation,
        enabled = enabled,
        loading = loading,
        colors = colors,
        elevation = elevation,
        interactionSource = interactionSource,
        content = {
            // While loading, the spinner takes the icon's place.
            if (!loading) {
                // The icon carries no description because the merged row already announces the
                // label.
                Icon(imageVector = icon, contentDescription = null, size = sizeValues.iconSize)
            }
            if (expanded && label.isNotEmpty()) {
                // An empty label is never drawn, even when expanded, so an expanded FAB with no
                // label shows only the icon.
                Text(text = label)
            }
        },
    )
}

/**
 * Resolves the color values for [variant] from the current theme colors.
 * Disabled colors use the enabled colors at reduced alpha.
 */
@Composable
internal fun resolveVariantColors(variant: FabVariant): FabColorValues {
    // Colors come from the theme's composition local, which is why this function must be
    // @Composable.
    val colors = RikkaTheme.colors
    return when (variant) {
        // Disabled colors are the enabled ones at 0.5 alpha for the container and 0.7 alpha for
        // the content, keeping the text more legible than its background.
        FabVariant.Default ->
            FabColorValues(
                colors.primary,
                colors.onPrimary,
                colors.primary.copy(alpha = 0.5f),
                colors.onPrimary.copy(alpha = 0.7f),
                colors.primaryHover,
                colors.primaryPressed,
            )
        FabVariant.Secondary ->
            FabColorValues(
                colors.secondary,
                colors.onSecondary,
                colors.secondary.copy(alpha = 0.5f),
                colors.onSecondary.copy(alpha = 0.7f),
                colors.secondaryHover,
                colors.secondaryPressed,
            )
        // Surface passes only four values, so the remaining constructor parameters keep their
        // defaults.
        FabVariant.Surface ->
            FabColorValues(
                colors.surface,
                colors.onSurface,
                colors.surface.copy(alpha = 0.5f),
                colors.onSurface.copy(alpha = 0.7f),
            )
        FabVariant.Destructive ->
            FabColorValues(
                colors.destructive,
                colors.onDestructive,
                colors.destructive.copy(alpha = 0.5f),
                colors.onDestructive.copy(alpha = 0.7f),
                colors.destructiveHover,
                colors.destructivePressed,
            )
    }
}
