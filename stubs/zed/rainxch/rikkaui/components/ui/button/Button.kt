/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * Button is a clickable row in the variant's colours and the size's height and padding. One form
 * takes a content slot; the other draws its text with an optional leading icon. Pressing blends
 * the container toward the foreground by the theme's press alpha and scales it slightly.
 */
package zed.rainxch.rikkaui.components.ui.button

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.LocalTextStyle
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** Button looks: filled primary, filled secondary, outlined, text-only and destructive. */
enum class ButtonVariant { Default, Secondary, Outline, Ghost, Destructive }

/** Button sizes: 40 dp, small 32 dp, large 44 dp, and a 40 dp square for a lone icon. */
enum class ButtonSize { Default, Sm, Lg, Icon }

/**
 * A button around [content]. [label] is read to screen readers when not empty; when not
 * [enabled] the button is dimmed and ignores taps.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Default,
    size: ButtonSize = ButtonSize.Default,
    enabled: Boolean = true,
    label: String = "",
    content: @Composable RowScope.() -> Unit,
) {
    val colors = RikkaTheme.colors
    val motion = RikkaTheme.motion
    val shape = RikkaTheme.shapes.md
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val (container, ink) = when (variant) {
        ButtonVariant.Default -> colors.primary to colors.onPrimary
        ButtonVariant.Secondary -> colors.secondary to colors.onSecondary
        ButtonVariant.Outline -> Color.Transparent to colors.onBackground
        ButtonVariant.Ghost -> Color.Transparent to colors.onBackground
        ButtonVariant.Destructive -> colors.destructive to colors.onDestructive
    }
    // Filled looks darken toward the ink; the see-through looks take the theme's pressed fill.
    val fill = when {
        !pressed || !enabled -> container
        container == Color.Transparent -> colors.pressed
        else -> lerp(container, ink, 1f - motion.pressAlpha)
    }
    val scale by animateFloatAsState(if (pressed && enabled) motion.pressScaleSubtle else 1f, motion.springDefault)
    val minHeight = when (size) {
        ButtonSize.Sm -> 32.dp
        ButtonSize.Lg -> 44.dp
        ButtonSize.Default, ButtonSize.Icon -> 40.dp
    }
    val horizontal = when (size) {
        ButtonSize.Icon -> 0.dp
        ButtonSize.Sm -> RikkaTheme.spacing.sm
        ButtonSize.Default -> RikkaTheme.spacing.md
        ButtonSize.Lg -> RikkaTheme.spacing.lg
    }
    Row(
        modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(if (label.isNotEmpty()) Modifier.semantics { contentDescription = label } else Modifier)
            .then(if (variant == ButtonVariant.Outline) Modifier.border(1.dp, colors.border, shape) else Modifier)
            .background(fill, shape)
            .clip(shape)
            .clickable(source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick)
            .defaultMinSize(minWidth = if (size == ButtonSize.Icon) minHeight else 0.dp, minHeight = minHeight)
            .padding(horizontal = horizontal)
            .then(if (enabled) Modifier else Modifier.alpha(0.5f)),
        horizontalArrangement = Arrangement.spacedBy(RikkaTheme.spacing.sm, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides ink,
            LocalTextStyle provides RikkaTheme.typography.small,
        ) { content() }
    }
}

/**
 * A button showing [text] after an optional [icon]. [label] is what screen readers hear; it
 * defaults to the text, and is shown when there is no text.
 */
@Composable
fun Button(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: ButtonVariant = ButtonVariant.Default,
    size: ButtonSize = ButtonSize.Default,
    enabled: Boolean = true,
    icon: (@Composable () -> Unit)? = null,
    label: String = text,
) {
    Button(onClick, modifier, variant, size, enabled, label) {
        if (icon != null) icon()
        val shown = text.ifEmpty { label }
        if (shown.isNotEmpty() && size != ButtonSize.Icon) Text(shown, maxLines = 1)
    }
}
