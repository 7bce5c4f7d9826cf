/*
 * Provides a context menu in two forms. ContextMenu keeps its own open state and opens on a
 * long-press or F10. ControlledContextMenu takes its open state from the caller. Both keep two
 * flags: expanded says whether the menu is logically open, and showPopup says whether the Popup is
 * composed at all. showPopup turns on when the menu opens and turns off motion.durationDefault
 * milliseconds after it closes, so the exit animation can play inside a Popup that still exists.
 * ContextMenuPanel handles focus, Escape, sizing, surface styling and the choice of animation;
 * items, separators and labels go into its ColumnScope, and items never close the menu themselves.
 */
package zed.rainxch.rikkaui.components.ui.contextmenu

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import kotlinx.coroutines.delay
import zed.rainxch.rikkaui.components.ui.PopupAnimation
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * Context menu — opens in a [Popup] anchored to the trigger (not a fullscreen Dialog) when
 * the trigger is **long-pressed** or receives **F10**. Items are [ContextMenuItem].
 * Escape dismisses.
 */
@Composable
fun ContextMenu(
    menuContent: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Context menu",
    animation: PopupAnimation = PopupAnimation.FadeExpand,
    minWidth: Dp = 200.dp,
    maxWidth: Dp = 280.dp,
    maxHeight: Dp = 300.dp,
    content: @Composable () -> Unit,
) {
    // Logical open state. Long-press and F10 set it to true; the Popup's dismiss request and
    // Escape in the panel set it to false. The panel's visibility follows it directly.
    val expanded = remember { mutableStateOf(false) }
    val motion = RikkaTheme.motion
    val requester = remember { FocusRequester() }
    // Controls how long the Popup stays composed, separately from whether the menu is open.
    // Without it, the Popup would vanish the moment expanded went false and cut off the exit
    // animation.
    val showPopup = remember { mutableStateOf(false) }
    // This effect restarts each time expanded changes but only acts on opening; closing is left to
    // the delayed effect inside the Popup.
    LaunchedEffect(expanded.value) { if (expanded.value) showPopup.value = true }
    Box(modifier = modifier) {
        // Trigger: long-press or F10 opens.
        Box(
            modifier = Modifier
                .semantics {
                    // Surface open/closed for assistive tech before the menu itself renders.
                    stateDescription = if (expanded.value) "Expanded" else "Collapsed"
                }
                .onKeyEvent { ev ->
                    if (ev.key == Key.F10 && ev.type == KeyEventType.KeyDown) {
                        // Returning true consumes F10 so it does not travel on to ancestors. KeyUp
                        // and every other key return false and are left unhandled.
                        expanded.value = true; true
                    } else false
                }
                .focusable()
                .pointerInput(Unit) { detectTapGestures(onLongPress = { expanded.value = true }) },
        ) { content() }
        if (showPopup.value) {
            // TopStart aligns the popup's top-left corner with the outer Box's top-left corner. An
            // outside tap or back press reaches onDismissRequest, which only clears expanded; the
            // popup itself stays until the delay below ends.
            Popup(alignment = Alignment.TopStart, onDismissRequest = { expanded.value = false }) {
                // Runs once each time the Popup enters composition. Focus moves to the panel so
                // its Escape handler receives key events.
                LaunchedEffect(Unit) { requester.requestFocus() }
                ContextMenuPanel(
                    visible = expanded.value,
                    animation = animation,
                    minWidth = minWidth,
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    menuContent = menuContent,
                    label = label,
                    focusRequester = requester,
                    onDismiss = { expanded.value = false },
                )
                // This branch enters composition when expanded turns false, which starts its
                // effect. If the menu reopens before the delay ends, the branch leaves
                // composition, the effect is cancelled and the popup is kept. With durationDefault
                // at 300, the popup is removed 300 ms after closing.
                if (!expanded.value) {
                    // Keep the popup until the exit animation has played.
                    LaunchedEffect(Unit) {
                        // tween takes its duration in milliseconds, so the same number works as a
                        // delay. It matches the longest exit part of FadeExpand, the vertical
                        // shrink.
                        delay(motion.durationDefault.toLong())
                        showPopup.value = false
                    }
                }
            }
        }
    }
}

/**
 * A **controlled** context menu: the consumer owns [expanded] and [onDismiss].
 * Anchors via [Popup] (never a fullscreen Dialog).
 */
@Composable
fun ControlledContextMenu(
    expanded: Boolean,
    onDismiss: () -> Unit,
    menuContent: @Composable ColumnScope.() -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Context menu",
    animation: PopupAnimation = PopupAnimation.FadeExpand,
    minWidth: Dp = 200.dp,
    maxWidth: Dp = 280.dp,
    maxHeight: Dp = 300.dp,
    content: @Composable () -> Unit,
) {
    val motion = RikkaTheme.motion
    val requester = remember { FocusRequester() }
    val showPopup = remember { mutableStateOf(false) }
    // The caller must set expanded to false for the menu to close. onDismiss only reports the
    // request, whether it comes from the Popup or from Escape in the panel.
    LaunchedEffect(expanded) { if (expanded) showPopup.value = true }
    Box(modifier = modifier) {
        // No gesture or key handlers are attached here, so opening the menu is entirely up to the
        // caller.
        content()
        if (showPopup.value) {
            Popup(alignment = Alignment.TopStart, onDismissRequest = onDismiss) {
                LaunchedEffect(Unit) { requester.requestFocus() }
                ContextMenuPanel(
                    visible = expanded,
                    animation = animation,
                    minWidth = minWidth,
                    maxWidth = maxWidth,
                    maxHeight = maxHeight,
                    menuContent = menuContent,
                    label = label,
                    focusRequester = requester,
                    onDismiss = onDismiss,
                )
                // Same delayed removal as in ContextMenu, but keyed on the caller's flag. A reopen
                // during the delay cancels the removal.
                if (!expanded) {
                    // Keep the popup until the exit animation has played.
                    LaunchedEffect(Unit) {
                        delay(motion.durationDefault.toLong())
                        showPopup.value = false
                    }
                }
            }
        }
    }
}

/** The shared popup panel surface used by both [ContextMenu] and `ControlledContextMenu`. */
@Composable
private fun ContextMenuPanel(
    visible: Boolean,
    animation: PopupAnimation,
    minWidth: Dp,
    maxWidth: Dp,
    maxHeight: Dp,
    menuContent: @Composable ColumnScope.() -> Unit,
    label: String = "Context menu",
    focusRequester: FocusRequester? = null,
    onDismiss: (() -> Unit)? = null,
) {
    // The modifier order matters. focusRequester comes before focusable so the request targets
    // this node. clip comes before verticalScroll so scrolled items stay inside the rounded shape.
    // padding sits inside the scroll, so content taller than maxHeight scrolls together with its
    // top and bottom padding.
    val colors = RikkaTheme.colors
    val shapes = RikkaTheme.shapes
    val spacing = RikkaTheme.spacing
    val motion = RikkaTheme.motion
    // Keyboard plumbing: focus the panel on mount (requester), make it focusable and
    // dismiss on Escape.
    // a11y: paneTitle labels the menu pane as "<label>".
    val panelContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .focusable()
                .onKeyEvent { ev ->
                    if (ev.key == Key.Escape && ev.type == KeyEventType.KeyDown && onDismiss != null) {
                        // Escape is consumed only when onDismiss is given. Otherwise the event
                        // returns false and passes on.
                        onDismiss(); true
                    } else false
                }
                .semantics { paneTitle = label }
                .defaultMinSize(minWidth = minWidth)
                .widthIn(max = maxWidth)
                .heightIn(max = maxHeight)
                .shadow(elevation = RikkaTheme.elevation.high, shape = shapes.md)
                .border(1.dp, colors.border, shapes.md)
                .background(colors.surface, shapes.md)
                .clip(shapes.md)
                .verticalScroll(rememberScrollState())
                .padding(vertical = spacing.xs),
        ) { menuContent() }
    }
    // None renders the panel without AnimatedVisibility, and only while visible. Fade uses
    // durationFast both ways. FadeExpand adds a grow from the top edge and a shrink toward it,
    // both over durationDefault.
    val transitionState = remember { MutableTransitionState(false) }
    transitionState.targetState = visible
    when (animation) {
        PopupAnimation.None -> if (visible) panelContent()
        PopupAnimation.Fade -> AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(animationSpec = tween(motion.durationFast)),
            exit = fadeOut(animationSpec = tween(motion.durationFast)),
        ) { panelContent() }
        PopupAnimation.FadeExpand -> AnimatedVisibility(
            visibleState = transitionState,
            enter = fadeIn(animationSpec = tween(motion.durationFast)) +
                expandVertically(animationSpec = tween(motion.durationDefault), expandFrom = Alignment.Top),
            exit = fadeOut(animationSpec = tween(motion.durationFast)) +
                shrinkVertically(animationSpec = tween(motion.durationDefault), shrinkTowards = Alignment.Top),
        ) { panelContent() }
    }
}

/**
 * A menu item. Button role, full-row hover/press target, optional leading icon slot
 * and an optional trailing shortcut hint. [onClick] fires the item action; the caller closes the menu by flipping its state.
 */
@Composable
fun ContextMenuItem(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    leadingIcon: (@Composable () -> Unit)? = null,
    shortcut: String? = null,
) {
    // The same interaction source is given to hoverable and clickable, so the hover flag below
    // reflects this row. Because indication is null there is no ripple, and hover feedback comes
    // only from bg.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val colors = RikkaTheme.colors
    val spacing = RikkaTheme.spacing
    // Hover background: secondaryHover when the theme defines it, else secondary.
    val bg = when {
        !enabled -> colors.surface
        // A disabled item keeps the surface colour even while hovered. If an enabled item is
        // hovered and the theme leaves secondaryHover Unspecified, secondary is used instead.
        hovered && colors.secondaryHover != Color.Unspecified -> colors.secondaryHover
        hovered -> colors.secondary
        else -> colors.surface
    }
    val fg = if (enabled) colors.onSurface else colors.onMuted
    // background comes after clickable and before padding, so the whole padded row is both
    // coloured and tappable. A disabled row gets onMuted text and an alpha of 0.5 on top of it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .hoverable(interactionSource = source)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .background(bg)
            .padding(horizontal = spacing.md, vertical = spacing.sm)
            .semantics {
                contentDescription = text
                if (!enabled) disabled()
            }
            .then(if (enabled) Modifier else Modifier.alpha(0.5f)),
        horizontalArrangement = Arrangement.spacedBy(spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (leadingIcon != null) leadingIcon()
        // weight(1f) takes all leftover width, which pushes the shortcut to the trailing edge.
        // spacedBy(sm) separates the icon, text and shortcut.
        BasicText(
            text,
            Modifier.weight(1f),
            style = RikkaTheme.typography.small.merge(TextStyle(color = fg)),
        )
        // The shortcut is only displayed; no key binding is attached to it.
        if (shortcut != null) {
            BasicText(
                shortcut,
                style = RikkaTheme.typography.small.merge(TextStyle(color = colors.onMuted)),
            )
        }
    }
}

/** A 1dp divider between menu groups (visual only; hidden from semantics). */
@Composable
fun ContextMenuSeparator(modifier: Modifier = Modifier) {
    // clearAndSetSemantics with an empty block removes the separator from the accessibility tree.
    // Padding comes before height and background, so only the 1dp line is coloured. With xs at
    // 4dp, the row is 9dp tall in total.
    val spacing = RikkaTheme.spacing
    Box(
        modifier
            .then(Modifier.clearAndSetSemantics { })
            .fillMaxWidth()
            .padding(vertical = spacing.xs)
            .height(1.dp)
            .background(RikkaTheme.colors.border),
    )
}

/** A non-interactive group heading inside the menu. */
@Composable
fun ContextMenuLabel(text: String, modifier: Modifier = Modifier) {
    // Uses the same md horizontal and sm vertical padding as ContextMenuItem, so label text lines
    // up with item text when the item has no leading icon. It has no click or semantics modifiers.
    val spacing = RikkaTheme.spacing
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Drawn in SemiBold onSurface so headings stand apart from the item text of the same size.
        BasicText(
            text,
            style = RikkaTheme.typography.small.merge(
                TextStyle(color = RikkaTheme.colors.onSurface, fontWeight = FontWeight.SemiBold),
            ),
        )
    }
}
