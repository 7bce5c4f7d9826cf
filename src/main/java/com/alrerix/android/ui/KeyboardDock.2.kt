/*
 * Lays out caller content above a bottom space that is as tall as the on-screen keyboard or as a
 * panel standing in for it. Each composition reads the insets, stores the keyboard's resting
 * height in KeyboardDockState and hides the keyboard when state.panel becomes non-null. The dock
 * space works out its own height in a layout block from live insets and state, so keyboard
 * animation frames resize it at layout time. state.returning is cleared here, either once the
 * keyboard has risen far enough or after a one-second wait in which it never started to come.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** True when an ancestor already pads for the keyboard and navigation bar insets. */
val LocalImeInsetsHandled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** A dock below the content that reserves the space of the keyboard or of an open
 *  panel, so a panel can take the keyboard's place at the keyboard's height.
 *
 *  Opening a panel hides the keyboard; back with a panel open brings the keyboard
 *  back, and while it returns the panel space is kept until the keyboard has risen
 *  far enough (or a second has passed without it coming).
 *
 *  [onDismiss], when set, is called on back while no panel is open.
 *
 *  [contentYields]: wrap the content in weight(1f, fill = false) so it shrinks to
 *  the room left above the dock space. */
@Composable
fun KeyboardDock(
    state: KeyboardDockState,
    modifier: Modifier = Modifier,
    /** Called on back while no panel is open; null leaves back to the host. */
    onDismiss: (() -> Unit)? = null,
    /** Let the content shrink to the room left above the dock space. */
    contentYields: Boolean = false,
    /** Receives whichever panel was last open; the previous value stays during the slide-out. */
    panel: @Composable ColumnScope.(String) -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    val density = LocalDensity.current
    val keyboard = LocalSoftwareKeyboardController.current
    val reducedMotion = LocalReducedMotion.current
    val windowInfoForDock = LocalWindowInfo.current
    // Prefer the measured window height; fall back to the configuration while it is unknown.
    val windowHeightForDock = with(density) { windowInfoForDock.containerSize.height.toDp() }
    // containerSize is zero before the window has been measured, which is the case the
    // configuration fallback covers.
    val windowMaxHeight = if (windowHeightForDock > 0.dp) windowHeightForDock else LocalConfiguration.current.screenHeightDp.dp
    val imeInset = WindowInsets.ime
    val navInset = WindowInsets.navigationBars
    // This is the animated inset, which changes frame by frame while the keyboard moves;
    // imeTargetHeight below is where it will stop.
    val imeHeight = with(density) { imeInset.getBottom(density).toDp() }
    // Where the keyboard comes to rest, without the animation.
    val imeTargetHeight = with(density) { WindowInsets.imeAnimationTarget.getBottom(density).toDp() }
    val navHeight = with(density) { navInset.getBottom(density).toDp() }
    // Remember the keyboard height above the navigation bar once it is known.
    LaunchedEffect(imeTargetHeight) {
        // For example, a target of 336dp and a 48dp navigation bar store 288dp. When the keyboard
        // is hidden the target is not above the bar, so the last height is kept and the panel
        // still opens at that size.
        if (imeTargetHeight > navHeight) state.keyboardHeight = imeTargetHeight - navHeight
    }

    // Keyed on the controller, so the same lambda is reused until the controller changes, and
    // state always holds a working show call.
    val openKeyboard = remember<() -> Unit>(keyboard) { { keyboard?.show() } }
    state.requestKeyboard = openKeyboard

    val shownPanel = state.panel
    // The last opened panel, kept so the slot can still draw it while it slides out.
    var lastShownPanel by remember { mutableStateOf(shownPanel) }
    // This runs during composition. When the panel closes, lastShownPanel keeps the old name so
    // the slot can draw it while it slides out.
    if (shownPanel != null) lastShownPanel = shownPanel
    // Opening a panel puts the keyboard away.
    LaunchedEffect(shownPanel) {
        if (shownPanel != null) keyboard?.hide()
    }
    // If the keyboard does not start to come back, stop waiting for it after a second.
    val coming = imeTargetHeight > navHeight
    // Keyed on both values, so if the keyboard starts coming during the delay, the effect is
    // cancelled and the handover check below clears the flag instead.
    LaunchedEffect(state.returning, coming) {
        if (state.returning && !coming) {
            delay(1000L)
            state.returning = false
        }
    }

    val panelHeight = keyboardPanelHeight(state.keyboardHeight, windowMaxHeight)

    // Once the returning keyboard has risen to the panel height (or its own target),
    // the handover is done.
    val returningHidden = (imeHeight - navHeight).coerceAtLeast(0.dp)
    // Example: panelHeight 288dp, target 336dp, nav 48dp gives min(288, 288) - 1 = 287dp, so
    // returning ends once the animated inset minus the bar reaches 287dp. The 1dp slack absorbs
    // rounding.
    if (state.returning && coming && returningHidden >= minOf(panelHeight, imeTargetHeight - navHeight) - 1.dp) {
        // The write is deferred to SideEffect so that state only changes after this composition is
        // applied.
        SideEffect { state.returning = false }
    }

    // Back with a panel open brings the keyboard back instead.
    BackHandler(enabled = shownPanel != null) { state.showKeyboard() }
    // The two enabled conditions exclude each other, so at most one handler takes back.
    BackHandler(enabled = shownPanel == null && onDismiss != null) { onDismiss?.invoke() }

    val imeInset2 = imeInset
    val navInset2 = navInset
    val windowMaxHeight2 = windowMaxHeight
    val imeInsetsHandled = LocalImeInsetsHandled.current
    // Insets and state are read again inside the layout lambda, so their changes cause a relayout
    // of this space without recomposing KeyboardDock.
    val dockSpaceModifier = Modifier
        .fillMaxWidth()
        .layout { measurable, constraints ->
            val imeH = imeInset2.getBottom(this).toDp()
            val navH = navInset2.getBottom(this).toDp()
            val panelMaxHeight = keyboardPanelHeight(state.keyboardHeight, windowMaxHeight2)
            // The extra height depends on whether a panel is open and whether the keyboard is
            // still returning, with panelMaxHeight as the cap passed in.
            val dockheight = keyboardDockExtra(imeH, navH, panelMaxHeight, state.panel != null, state.returning) +
                // The bottom insets themselves, unless an ancestor already pads for them.
                if (imeInsetsHandled) 0.dp else maxOf(imeH, navH)
            val heightPx = dockheight.roundToPx()
            // Both height bounds are pinned, so the child is always measured at exactly the dock
            // height, whatever the parent allows.
            val placeable = measurable.measure(constraints.copy(minHeight = heightPx, maxHeight = heightPx))
            layout(placeable.width, heightPx) { placeable.place(0, 0) }
        }
        .clipToBounds()
        .testTag("keyboard-dock-space")

    Column(modifier = modifier.fillMaxWidth().testTag("keyboard-dock")) {
        if (contentYields) {
            // With fill = false the content keeps its natural height when there is room and
            // shrinks only when the dock space needs the rest.
            Column(Modifier.fillMaxWidth().weight(1f, fill = false)) { content() }
        } else {
            content()
        }

        Box(dockSpaceModifier) {
            // The panel keeps its full height and is clipped by the dock space.
            Box(modifier = Modifier.wrapContentHeight(align = Alignment.Top, unbounded = true)) {
                // Visibility follows the live panel, while the slot content below draws from
                // lastShownPanel, so a closing panel is still drawn while it hides.
                PanelSlot(
                    visible = shownPanel != null,
                    reducedMotion = reducedMotion,
                    height = panelHeight,
                ) {
                    // lastShownPanel is null only until the first panel opens, so nothing is drawn
                    // before then.
                    lastShownPanel?.let { panel(it) }
                }
            }
        }
    }
}
