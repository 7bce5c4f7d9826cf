/*
 * Draws small pill-shaped badges by turning a variant, a size and an animation choice into a chain
 * of modifiers on a Box. Both public overloads follow the same steps. resolveColors picks the
 * background, foreground and border colors. resolveSizeValues picks the padding and text style.
 * resolveAnimationModifier returns a graphicsLayer driven by animated state. An optional semantics
 * modifier adds a content description. The text overload draws a themed Text, while the slot
 * overload leaves the inner layout to the caller. Every lookup reads RikkaTheme during
 * composition.
 */
package zed.rainxch.rikkaui.components.ui.badge

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * Badge component — small status indicators, counters, or labels.
 *
 * Supports variants, sizes and an animated entrance.
 *
 * Two overloads:
 * - **Text overload**: `Badge(text = "New", ...)` for simple text labels
 * - **Slot overload**: `Badge(...) { Icon(...); Text(...) }` for arbitrary content
 *
 * ```kotlin
 * // Simple text
 * Badge(text = "New", variant = BadgeVariant.Default)
 *
 * // With icon + text
 * Badge(variant = BadgeVariant.Outline) {
 *     Icon(icon = RikkaIcons.Star, modifier = Modifier.size(12.dp), decorative = true)
 *     Spacer(Modifier.width(4.dp))
 *     Text("5")
 * }
 *
 * // With pulse animation
 * Badge(text = "Live", animation = BadgeAnimation.Pulse)
 * ```
 *
 * @param text The badge label text.
 * @param modifier Modifier for the badge container.
 * @param variant Visual style variant (Default, Secondary, Destructive, Outline).
 * @param animation Entrance animation style.
 * @param size Size preset. Default: [BadgeSize.Default].
 * @param label Content description for accessibility.
 */
@Composable
fun Badge(
    text: String,
    modifier: Modifier = Modifier,
    variant: BadgeVariant = BadgeVariant.Default,
    animation: BadgeAnimation = BadgeAnimation.None,
    size: BadgeSize = BadgeSize.Default,
    label: String = "",
) {
    val colors = resolveColors(variant)
    val values = resolveSizeValues(size)
    // The same full shape is passed to the background, the border and the clip, so all three
    // follow one pill outline.
    val shape = RikkaTheme.shapes.full

    // A transparent background means no fill, so the modifier is skipped rather than painting
    // nothing. Of the variants, only Outline resolves to a transparent background.
    val backgroundModifier = if (colors.background != Color.Transparent) {
        Modifier.background(color = colors.background, shape = shape)
    } else {
        Modifier
    }

    // Only Outline resolves a non-transparent border, so only that variant gets the 1.dp stroke.
    val borderModifier = if (colors.border != Color.Transparent) {
        Modifier.border(width = 1.dp, color = colors.border, shape = shape)
    } else {
        Modifier
    }

    val animModifier = resolveAnimationModifier(animation)

    // An empty label adds no modifier at all, so no content description is set on the badge.
    val semanticsModifier = if (label.isNotEmpty()) {
        Modifier.semantics { contentDescription = label }
    } else {
        Modifier
    }

    // The graphicsLayer comes before border, background, clip and padding, so its scale and alpha
    // also apply to the fill, the stroke and the content. The clip follows the background, so it
    // clips only the padded content to the pill.
    Box(
        modifier = modifier
            .then(semanticsModifier)
            .then(animModifier)
            .then(borderModifier)
            .then(backgroundModifier)
            .clip(shape)
            .padding(horizontal = values.horizontalPadding, vertical = values.verticalPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // The text color comes from the variant's foreground, so an Outline badge draws
        // onBackground text over no fill.
        Text(
            text = text,
            style = values.textStyle.merge(
                TextStyle(
                    fontSize = values.textStyle.fontSize,
                    lineHeight = values.textStyle.lineHeight,
                ),
            ),
            color = colors.foreground,
        )
    }
}

/**
 * Slot-based overload for custom badge content.
 *
 * Use this when the badge needs icons, rich layout, or multiple children.
 *
 * ```kotlin
 * Badge(variant = BadgeVariant.Outline) {
 *     Icon(icon = RikkaIcons.Star, modifier = Modifier.size(12.dp), decorative = true)
 *     Spacer(Modifier.width(4.dp))
 *     Text("5")
 * }
 * ```
 *
 * @param modifier Modifier for the badge container.
 * @param variant Visual style variant (Default, Secondary, Destructive, Outline).
 * @param animation Entrance animation style.
 * @param size Size preset. Default: [BadgeSize.Default].
 * @param label Content description for accessibility.
 * @param content Slot for arbitrary badge content (icon, text, etc.).
 */
@Composable
fun Badge(
    modifier: Modifier = Modifier,
    variant: BadgeVariant = BadgeVariant.Default,
    animation: BadgeAnimation = BadgeAnimation.None,
    size: BadgeSize = BadgeSize.Default,
    label: String = "",
    content: @Composable () -> Unit,
) {
    // These are the same resolution steps as the text overload, so a change to one overload's
    // colors, borders or modifier order needs the same change in the other.
    val colors = resolveColors(variant)
    val values = resolveSizeValues(size)
    val shape = RikkaTheme.shapes.full

    val backgroundModifier = if (colors.background != Color.Transparent) {
        Modifier.background(color = colors.background, shape = shape)
    } else {
        Modifier
    }

    val borderModifier = if (colors.border != Color.Transparent) {
        Modifier.border(width = 1.dp, color = colors.border, shape = shape)
    } else {
        Modifier
    }

    val animModifier = resolveAnimationModifier(animation)

    val semanticsModifier = if (label.isNotEmpty()) {
        Modifier.semantics { contentDescription = label }
    } else {
        Modifier
    }

    Box(
        modifier = modifier
            .then(semanticsModifier)
            .then(animModifier)
            .then(borderModifier)
            .then(backgroundModifier)
            .clip(shape)
            .padding(horizontal = values.horizontalPadding, vertical = values.verticalPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Neither values.textStyle nor colors.foreground is passed to the slot here, so the
        // caller's children must choose their own color and text style.
        content()
    }
}

/**
 * Resolves the animation modifier based on the [BadgeAnimation] type.
 * - [BadgeAnimation.None]: no animation (modifier is empty)
 * - [BadgeAnimation.Pulse]: scale from 0.6 -> 1.0 + fade in using bouncy spring + tween
 * - [BadgeAnimation.Scale]: pure scale spring animation from 0.0 -> 1.0
 */
@Composable
private fun resolveAnimationModifier(animation: BadgeAnimation): Modifier {
    // Returning here for None creates no remembered state and no effect, so a badge without
    // animation starts no coroutine.
    if (animation == BadgeAnimation.None) return Modifier

    val motion = RikkaTheme.motion
    // Track visibility state so the Pulse/Scale effect triggers on first composition
    val isVisible = remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once after the first composition and flips the flag to true. The
    // animation targets then move from their start values to 1, so the entrance plays a single
    // time. Later recompositions keep the remembered true value and do not replay it.
    LaunchedEffect(Unit) { isVisible.value = true }

    return when (animation) {
        BadgeAnimation.Pulse -> {
            // With Pulse, the first frame has a scale of 0.6 and an alpha of 0. Once the flag
            // flips, the scale springs to 1 while the alpha tweens to 1 over
            // motion.durationDefault.
            val scale by animateFloatAsState(
                targetValue = if (isVisible.value) 1f else 0.6f,
                animationSpec = motion.springBouncy,
            )
            val alpha by animateFloatAsState(
                targetValue = if (isVisible.value) 1f else 0f,
                animationSpec = tween(durationMillis = motion.durationDefault),
            )
            // The animated values are read inside the layer block, so each frame updates the
            // layer's properties from within that block.
            Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.alpha = alpha
            }
        }
        // Scale starts at 0f with no alpha change, so the badge is drawn at zero size until the
        // spring grows it to full size.
        BadgeAnimation.Scale -> {
            val scale by animateFloatAsState(
                targetValue = if (isVisible.value) 1f else 0f,
                animationSpec = motion.springDefault,
            )
            Modifier.graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
        }
        // This branch is never reached because of the early return for None, but it keeps the when
        // expression exhaustive.
        BadgeAnimation.None -> Modifier
    }
}

/**
 * Resolves the colors for the given [BadgeVariant].
 * - [BadgeVariant.Default]: primary background, onPrimary foreground, no border
 * - [BadgeVariant.Secondary]: secondary background, onSecondary foreground, no border
 * - [BadgeVariant.Outline]: transparent background, onBackground foreground, border color
 * - [BadgeVariant.Destructive]: destructive background, onDestructive foreground, no border
 */
@Composable
@ReadOnlyComposable
private fun resolveColors(variant: BadgeVariant): BadgeColors {
    val colors = RikkaTheme.colors
    // Each variant maps to a fixed trio of theme colors. Outline is the only one with a
    // transparent background and a visible border. Badge's transparency checks depend on that
    // split to skip the fill and add the stroke.
    return when (variant) {
        BadgeVariant.Default -> BadgeColors(
            background = colors.primary,
            foreground = colors.onPrimary,
            border = Color.Transparent,
        )
        BadgeVariant.Secondary -> BadgeColors(
            background = colors.secondary,
            foreground = colors.onSecondary,
            border = Color.Transparent,
        )
        BadgeVariant.Destructive -> BadgeColors(
            background = colors.destructive,
            foreground = colors.onDestructive,
            border = Color.Transparent,
        )
        BadgeVariant.Outline -> BadgeColors(
            background = Color.Transparent,
            foreground = colors.onBackground,
            border = colors.border,
        )
    }
}

/**
 * Resolves per-size token values for badges.
 * Uses RikkaTheme spacing and typography.
 */
@Composable
@ReadOnlyComposable
private fun resolveSizeValues(size: BadgeSize): BadgeSizeValues {
    val typography = RikkaTheme.typography
    val spacing = RikkaTheme.spacing
    // Sm pairs 1.dp of vertical padding with the muted style, and Default pairs 2.dp with the
    // small style. Lg uses spacing.xs vertically and spacing.md horizontally with the same small
    // style as Default, so Default and Lg differ only in padding.
    return when (size) {
        BadgeSize.Sm -> BadgeSizeValues(
            horizontalPadding = spacing.xs,
            verticalPadding = 1.dp,
            textStyle = typography.muted,
        )
        BadgeSize.Default -> BadgeSizeValues(
            horizontalPadding = spacing.sm,
            verticalPadding = 2.dp,
            textStyle = typography.small,
        )
        BadgeSize.Lg -> BadgeSizeValues(
            horizontalPadding = spacing.md,
            verticalPadding = spacing.xs,
            textStyle = typography.small,
        )
    }
}
