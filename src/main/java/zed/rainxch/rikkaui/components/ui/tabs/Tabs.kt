/*
 * Builds a segmented tab control. TabList draws a muted track and lays its children out in a row.
 * Each Tab animates its own fill, text colour and elevation from its `selected` flag. TabContent
 * swaps the panel below with a fade and slide keyed on an index. The components share no state, so
 * the caller holds the selected index and must pass it to every Tab's `selected` flag and to
 * TabContent; otherwise the highlighted cell and the shown panel drift apart.
 */
package zed.rainxch.rikkaui.components.ui.tabs

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.text.Text
import zed.rainxch.rikkaui.components.ui.text.TextVariant
import zed.rainxch.rikkaui.foundation.RikkaMotion
import zed.rainxch.rikkaui.foundation.RikkaTheme
import zed.rainxch.rikkaui.foundation.modifier.minTouchTarget

/**
 * Segmented-tab container.
 *
 * Muted fill on the theme's `md` shape, clipped, with `xs` padding — hosts
 * one or more [Tab] buttons laid out in a horizontal row.
 */
@Composable
public fun TabList(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val shapes = RikkaTheme.shapes
    // The track is drawn in the `md` shape before clipping. The `xs` padding and spacing then
    // leave a strip of muted fill around and between the cells. `isTraversalGroup` lets
    // accessibility services visit the tabs together as one group.
    Row(
        modifier = modifier
            .semantics { isTraversalGroup = true }
            .background(RikkaTheme.colors.muted, shapes.md)
            .clip(shapes.md)
            .padding(RikkaTheme.spacing.xs),
        horizontalArrangement = Arrangement.spacedBy(RikkaTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * Single tab cell. Inside a [TabList] — controls the active-state visual.
 *
 * The active cell paints its text in the theme's `onBackground` colour over a
 * `background`-coloured pill with a 1dp elevation; inactive cells use `onMuted`
 * text on a `muted` fill. Hover on an inactive cell uses the theme's
 * [RikkaMotion.hoverAlpha].
 *
 * Click anywhere on the cell to invoke [onClick] — the cell is sized to the
 * minimum touch target and announces itself as a `Role.Tab` for accessibility.
 */
@Composable
public fun Tab(
    selected: Boolean,
    onClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    animation: TabAnimation = TabAnimation.Spring,
    activeColor: Color = Color.Unspecified,
    inactiveColor: Color = Color.Unspecified,
    activeBackground: Color = Color.Unspecified,
    inactiveBackground: Color = Color.Unspecified,
) {
    // The remembered source is also passed to `clickable` below, so hover events it records feed
    // `hovered`. A fresh source on each recomposition would lose that state.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val colors = RikkaTheme.colors
    val motion = RikkaTheme.motion
    val shapes = RikkaTheme.shapes

    // `Color.Unspecified` means "use the theme". Any explicit colour wins; for example, leaving
    // `activeColor` at its default resolves to `colors.onBackground`.
    val resolvedActiveColor = if (activeColor != Color.Unspecified) activeColor else colors.onBackground
    val resolvedInactiveColor = if (inactiveColor != Color.Unspecified) inactiveColor else colors.onMuted
    val resolvedActiveBackground = if (activeBackground != Color.Unspecified) activeBackground else colors.background
    val resolvedInactiveBackground = if (inactiveBackground != Color.Unspecified) inactiveBackground else colors.muted

    // Two typed specs come from the same choice because `animateColorAsState` needs an
    // `AnimationSpec<Color>` and `animateDpAsState` needs an `AnimationSpec<Dp>`.
    val cellAnimSpec = resolveAnimSpec<Color>(animation, motion)
    val bgAnimSpec = resolveAnimSpec<Dp>(animation, motion)

    // Each value animates toward its new target whenever `selected` flips. A flip mid-animation
    // continues from the current value rather than restarting.
    val background by animateColorAsState(
        targetValue = if (selected) resolvedActiveBackground else resolvedInactiveBackground,
        animationSpec = cellAnimSpec,
    )
    val contentColor by animateColorAsState(
        targetValue = if (selected) resolvedActiveColor else resolvedInactiveColor,
        animationSpec = cellAnimSpec,
    )
    // Elevation rises from 0dp to 1dp on selection, which makes the active pill cast a small
    // shadow in the `sm` shape.
    val elevation by animateDpAsState(
        targetValue = if (selected) 1.dp else 0.dp,
        animationSpec = bgAnimSpec,
    )

    // Modifier order matters here. `minTouchTarget` sizes the whole cell, and the shadow is drawn
    // before `clip` so it stays visible outside the pill. Padding comes after `clickable`, so the
    // padded area also takes clicks.
    Box(
        modifier = modifier
            .minTouchTarget()
            .shadow(elevation, shapes.sm)
            .background(background, shapes.sm)
            .clip(shapes.sm)
            .graphicsLayer {
                // Hover dims only inactive cells, and a selected cell always stays at full alpha.
                // Reading `hovered` inside the layer block means a hover change updates the layer
                // alpha.
                alpha = if (hovered && !selected) motion.hoverAlpha else 1f
            }
            .clickable(
                interactionSource = source,
                indication = null,
                role = Role.Tab,
                onClick = onClick,
            )
            .padding(horizontal = RikkaTheme.spacing.md, vertical = RikkaTheme.spacing.sm)
            .semantics {
                // The selected flag and the label go into semantics so accessibility services can
                // announce which tab is active.
                this.selected = selected
                contentDescription = text
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            variant = TextVariant.Small,
            color = contentColor,
        )
    }
}

/**
 * Content panel for the currently-selected tab. Place below the [TabList]
 * with the same `selectedIndex` so swapping content pairs with a soft fade
 * + slight vertical offset. [content] gets the index of the panel it draws, so
 * the outgoing panel keeps its old index while the incoming one gets the new.
 */
@Composable
public fun TabContent(
    selectedIndex: Int = 0,
    modifier: Modifier = Modifier,
    content: @Composable (Int) -> Unit,
) {
    val motion = RikkaTheme.motion
    Column(modifier = modifier.padding(top = RikkaTheme.spacing.md)) {
        // The incoming panel fades in over `durationDefault` and rises from an eighth of its
        // height below. The outgoing panel fades out over the shorter `durationFast` and moves up
        // by an eighth. For example, an 80px panel enters from 10px lower and leaves 10px upward.
        AnimatedContent(
            targetState = selectedIndex,
            transitionSpec = {
                (fadeIn(animationSpec = tween(motion.durationDefault)) +
                    slideInVertically(animationSpec = tween(motion.durationDefault)) { it / 8 })
                    .togetherWith(
                        fadeOut(animationSpec = tween(motion.durationFast)) +
                            slideOutVertically(animationSpec = tween(motion.durationFast)) { -it / 8 },
                    )
            },
        ) {
            content(it)
        }
    }
}

@Suppress("UNCHECKED_CAST")
@Composable
private fun <T> resolveAnimSpec(animation: TabAnimation, motion: RikkaMotion): AnimationSpec<T> =
    when (animation) {
        // Spring maps to the theme's `spatialSnap` and Tween to `effectsDefault`. None uses
        // `snap`, which jumps straight to the target with no in-between frames.
        TabAnimation.Spring -> motion.spatialSnap<T>()
        TabAnimation.Tween -> motion.effectsDefault<T>()
        TabAnimation.None -> snap<T>()
    }
