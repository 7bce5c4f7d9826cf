/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * ToggleGroup is a segmented row on a muted track; each ToggleGroupItem is one cell, raised on the
 * background colour when selected.
 */
package zed.rainxch.rikkaui.components.ui.togglegroup

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.RikkaTheme
import zed.rainxch.rikkaui.foundation.modifier.minTouchTarget

/** The group's variant, read by its items. */
private val LocalToggleGroupVariant = staticCompositionLocalOf { ToggleGroupVariant.Default }

/** A row of [ToggleGroupItem]s on a muted track (Default) or in an outline (Outline). */
@Composable
fun ToggleGroup(
    modifier: Modifier = Modifier,
    variant: ToggleGroupVariant = ToggleGroupVariant.Default,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = RikkaTheme.colors
    val shape = RikkaTheme.shapes.md
    Row(
        modifier
            .then(
                if (variant == ToggleGroupVariant.Outline) Modifier.border(1.dp, colors.border, shape)
                else Modifier.background(colors.muted, shape),
            )
            .clip(shape)
            .padding(RikkaTheme.spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(RikkaTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalToggleGroupVariant provides variant) { content() }
    }
}

/**
 * One cell of a [ToggleGroup]; [label] is read to screen readers. The content gets the cell's
 * colour as LocalContentColor.
 */
@Composable
fun ToggleGroupItem(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "",
    content: @Composable () -> Unit,
) {
    val colors = RikkaTheme.colors
    val motion = RikkaTheme.motion
    val look = when {
        selected -> ToggleGroupColors(colors.background, colors.onBackground, colors.border)
        else -> ToggleGroupColors(Color.Transparent, colors.onMuted, Color.Transparent)
    }
    val fill by animateColorAsState(look.background, motion.effectsDefault())
    val ink by animateColorAsState(look.foreground, motion.effectsDefault())
    val shape = RikkaTheme.shapes.sm
    Box(
        modifier
            .minTouchTarget()
            .then(if (label.isNotEmpty()) Modifier.semantics { contentDescription = label } else Modifier)
            .then(
                if (LocalToggleGroupVariant.current == ToggleGroupVariant.Outline && selected)
                    Modifier.border(1.dp, look.border, shape) else Modifier,
            )
            .background(fill, shape)
            .clip(shape)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = RikkaTheme.spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides ink) { content() }
    }
}
