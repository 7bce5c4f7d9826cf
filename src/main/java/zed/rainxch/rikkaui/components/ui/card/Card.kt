/*
 * Builds a themed card container in Compose. Card resolves colors and elevation, and tracks hover
 * and press through one interaction source, then turns them into a spring-animated scale and a
 * shadow lift. Each visual effect becomes its own modifier, and they are chained in a fixed order
 * onto one Column under theme-provided content color and text style. CardHeader, CardContent and
 * CardFooter are plain Columns for sections inside the card, and resolveCardStyle maps a variant
 * to background, border and elevation.
 */
package zed.rainxch.rikkaui.components.ui.card

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Card container.
 *
 * For composed card sections, use [CardHeader], [CardContent], and [CardFooter].
 */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    variant: CardVariant = CardVariant.Default,
    onClick: (() -> Unit)? = null,
    animation: CardAnimation = CardAnimation.Hover,
    elevation: Dp? = null,
    label: String = "",
    colors: CardColorValues = CardDefaults.colors(variant),
    content: @Composable ColumnScope.() -> Unit,
) {
    val rikkaColors = zed.rainxch.rikkaui.foundation.RikkaTheme.colors
    val shape = CardDefaults.shape
    val tokens = zed.rainxch.rikkaui.foundation.RikkaTheme.motion
    // A non-null elevation argument replaces the color set's elevation entirely; passing null
    // falls back to colors.elevation.
    val baseElevation = elevation ?: colors.elevation

    // Scale animation — only on interactive cards.
    val scaleSource = remember { MutableInteractionSource() }
    // Only clickMod feeds scaleSource, so a card without onClick never reports hover or press.
    val isHovered by scaleSource.collectIsHoveredAsState()
    val isPressed by scaleSource.collectIsPressedAsState()
    // Scaling and lifting run only when the card is clickable and the animation is not None.
    val animate = onClick != null && animation != CardAnimation.None
    // Under Hover, hovering without pressing gives 1.02. A press, whether hovering or not, gives
    // pressScaleSubtle, because the first branch excludes pressed. Under Press, hovering falls
    // through to 1 and only pressing shrinks.
    val targetScale = when {
        !animate -> 1f
        animation == CardAnimation.Hover && isHovered && !isPressed -> 1.02f
        animation == CardAnimation.Hover && isPressed -> tokens.pressScaleSubtle
        animation == CardAnimation.Press && isPressed -> tokens.pressScaleSubtle
        else -> 1f
    }
    // None still needs a spec here, but its target scale is always 1.
    val springSpec = when (animation) {
        CardAnimation.Hover -> tokens.springDefault
        CardAnimation.Press -> tokens.springSnap
        CardAnimation.None -> tokens.springDefault
    }
    val scale by androidx.compose.animation.core.animateFloatAsState(
        targetValue = targetScale,
        animationSpec = springSpec,
    )

    // Hover lifts the elevation while the card is clickable and hovered.
    val rikkaElevation = zed.rainxch.rikkaui.foundation.RikkaTheme.elevation
    // The lift applies only in Hover mode. For example, an Elevated card whose base is
    // elevation.low gets low plus low while it is hovered.
    val liftElevation =
        if (animate && animation == CardAnimation.Hover && isHovered) rikkaElevation.low else 0.dp
    val shadowElevation = baseElevation + liftElevation

    // Each visual layer is built as its own modifier and chained onto the Column below.
    val bg = if (colors.background != Color.Transparent) Modifier.background(
        colors.background,
        shape
    ) else Modifier
    val borderMod = if (colors.border != Color.Transparent) Modifier.border(
        1.dp,
        colors.border,
        shape
    ) else Modifier
    // The shadow is added only for a positive total, so Default and Ghost cards at zero elevation
    // draw no shadow unless hovered.
    val elevationMod =
        if (shadowElevation > 0.dp) Modifier.shadow(shadowElevation, shape) else Modifier
    // The graphicsLayer is attached only when animating, so static cards skip the extra layer.
    val scaleMod = if (animate) Modifier.graphicsLayer {
        scaleX = scale
        scaleY = scale
    } else Modifier
    // Descendants are always merged so the card reads as one semantics node. A non-empty label
    // additionally sets its description.
    val descriptionMod = if (label.isNotEmpty()) {
        Modifier.semantics(mergeDescendants = true) { contentDescription = label }
    } else {
        Modifier.semantics(mergeDescendants = true) {}
    }
    // hoverable and clickable share scaleSource so one source drives both states. Indication is
    // null, so the scale and lift are the only press feedback.
    val clickMod = if (onClick != null) {
        Modifier
            .hoverable(scaleSource)
            .clickable(
                interactionSource = scaleSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
    } else {
        Modifier
    }

    // Content color is onSurface for every variant, including Ghost, whose background is
    // transparent.
    CompositionLocalProvider(
        zed.rainxch.rikkaui.foundation.LocalContentColor provides zed.rainxch.rikkaui.foundation.RikkaTheme.colors.onSurface,
        zed.rainxch.rikkaui.foundation.LocalTextStyle provides zed.rainxch.rikkaui.foundation.RikkaTheme.typography.p,
    ) {
        // Shadow comes before border and background so it is drawn beneath them. Clickable sits
        // after clip, so input follows the card shape. Padding is last, so content is inset while
        // the whole card stays clickable.
        Column(
            modifier = modifier
                .then(descriptionMod)
                .then(scaleMod)
                .then(elevationMod)
                .then(borderMod)
                .then(bg)
                .clip(shape)
                .then(clickMod)
                .padding(zed.rainxch.rikkaui.foundation.RikkaTheme.spacing.lg),
            verticalArrangement = Arrangement.spacedBy(zed.rainxch.rikkaui.foundation.RikkaTheme.spacing.sm),
            content = content,
        )
    }
}

/**
 * Card header. Stacks its children with extra-small spacing.
 */
@Composable
fun CardHeader(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Header children get extra-small gaps, tighter than the small spacing Card puts between
    // sections.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(zed.rainxch.rikkaui.foundation.RikkaTheme.spacing.xs),
        content = content,
    )
}

/**
 * Card body — typically wraps the primary content of the card.
 */
@Composable
fun CardContent(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Top arrangement adds no gaps between children.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

/**
 * Card footer — typically hosts trailing actions.
 */
@Composable
fun CardFooter(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The footer is laid out exactly like CardContent.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        content = content,
    )
}

/**
 * Reads the current theme, so it must be called from composition.
 */
@Composable
internal fun resolveCardStyle(variant: CardVariant): CardStyle {
    val colors = zed.rainxch.rikkaui.foundation.RikkaTheme.colors
    val elevation = zed.rainxch.rikkaui.foundation.RikkaTheme.elevation
    return when (variant) {
        CardVariant.Default -> CardStyle(
            background = colors.surface,
            border = colors.border,
            elevation = 0.dp,
        )

        // Elevated keeps the surface background, halves the border alpha and uses the theme's low
        // elevation.
        CardVariant.Elevated -> CardStyle(
            background = colors.surface,
            border = colors.border.copy(alpha = 0.5f),
            elevation = elevation.low,
        )

        // Fully transparent colors make Card skip both its background and border modifiers.
        CardVariant.Ghost -> CardStyle(
            background = Color.Transparent,
            border = Color.Transparent,
            elevation = 0.dp,
        )
    }
}
