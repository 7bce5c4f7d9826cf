/*
 * Works out how much room the app content leaves at the bottom for a keyboard panel, and keeps
 * that dock state across recreation. keyboardPanelHeight picks the panel size, and
 * keyboardDockExtra passes panel plus nav into keyboardDockReserve, then subtracts what the window
 * insets already cover. The saver round-trips the panel and the keyboard height.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imeAnimationTarget
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import kotlinx.coroutines.delay

/**
 * Reads false wherever no provider sets it.
 */
val LocalImeInsetsHandled: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

val DefaultKeyboardHeight: Dp = 288.dp

/** What we reserve for the panel below the tab bar. Prefers the live [measured] keyboard height when it is positive, and otherwise falls back to [DefaultKeyboardHeight]. Always clamped to ≤ half of the window so a wrong value can't crush the tab bar. */
fun keyboardPanelHeight(measured: Dp?, window: Dp): Dp {
    // A zero or negative measurement counts as missing.
    val savedDp = measured?.takeIf { it > 0.dp }
    // Example: with no measurement in a 500dp window, the 288dp default is capped to 250dp.
    return (savedDp ?: DefaultKeyboardHeight).coerceAtMost(window / 2f)
}

/**
 * The space the keyboard dock asks the window to leave under the app content. While the panel is
 * open or [returning], this is the larger of [ime] and [panel]; otherwise it is just [ime].
 */
fun keyboardDockReserve(
    ime: Dp,
    panel: Dp,
    panelOpen: Boolean,
    returning: Boolean,
): Dp = if (!panelOpen && !returning) ime else maxOf(ime, panel)

/**
 * The extra bottom inset the app content needs, beyond the window inset: the reserve (with the
 * panel covering the nav strip too) minus the deepest window inset beneath the content (IME or
 * nav). Never negative.
 */
fun keyboardDockExtra(
    ime: Dp,
    nav: Dp,
    panel: Dp,
    panelOpen: Boolean,
    returning: Boolean,
): Dp {
    val sustained = maxOf(ime, nav)
    val reserve = keyboardDockReserve(ime, panel + nav, panelOpen, returning)
    // Example: with ime 0, nav 24, panel 288 and the panel open, this is max(24, 312) minus 24,
    // which gives 288; with the panel closed and ime 300, it gives 0.
    return (maxOf(nav, reserve) - sustained).coerceAtLeast(0.dp)
}

/** Saves the dock state as `[panel, keyboardHeight in dp or null]`. */
val KeyboardDockStateSaver: Saver<KeyboardDockState, List<Any?>> = Saver(
    save = { oldValue ->
        listOf(oldValue.panel, oldValue.keyboardHeight?.value)
    },
    restore = { value ->
        KeyboardDockState(value[0] as String?).apply {
            // Index 1 holds Dp.value as a Float, so null restores no height; the casts rely on the
            // save order.
            keyboardHeight = (value[1] as Float?)?.dp
        }
    },
)

/** Compose state for the keyboard dock, kept across recreation with [KeyboardDockStateSaver]. */
@Composable
fun rememberKeyboardDockState(initialPanel: String? = null): KeyboardDockState =
    rememberSaveable(saver = KeyboardDockStateSaver) { KeyboardDockState(initialPanel) }

/*
 * Lays out caller content above a bottom space that is as tall as the on-screen keyboard or as a
 * panel standing in for it. Each composition reads the insets, stores the keyboard's resting
 * height in KeyboardDockState and hides the keyboard when state.panel becomes non-null. The dock
 * space works out its own height in a layout block from live insets and state, so keyboard
 * animation frames resize it at layout time. state.returning is cleared here, either once the
 * keyboard has risen far enough or after a one-second wait in which it never started to come.
 */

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
@OptIn(ExperimentalLayoutApi::class)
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

    val imeInsetsHandled = LocalImeInsetsHandled.current
    // Insets and state are read again inside the layout lambda, so their changes cause a relayout
    // of this space without recomposing KeyboardDock.
    val dockSpaceModifier = Modifier
        .fillMaxWidth()
        .layout { measurable, constraints ->
            val imeH = imeInset.getBottom(this).toDp()
            val navH = navInset.getBottom(this).toDp()
            val panelMaxHeight = keyboardPanelHeight(state.keyboardHeight, windowMaxHeight)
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
                    reduced = reducedMotion,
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

/*
 * Wraps caller content in a fading, fixed-height panel, passing the reduced flag to motionSpec for
 * both the enter and exit fades.
 */
// Fades the keyboard panel in and out and lays its content out in a fixed-height column.
@Composable
private fun PanelSlot(
    visible: Boolean,
    reduced: Boolean,
    height: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When visible turns false, the column stays composed until the fade-out finishes and then
    // leaves composition; the enter fade is built from Motion.arrive(200) and the exit from
    // Motion.leave(150).
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(motionSpec(reduced, Motion.arrive(200))),
        exit = fadeOut(motionSpec(reduced, Motion.leave(150))),
    ) {
        // The height comes from the caller, so the column does not grow to fit its content; the
        // test tag lets UI tests find the slot.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(height)
                .testTag("keyboard-panel-slot"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/*
 * Draws a full-size panel with a raised background and a 1dp top border in the palette's alt
 * color, then optionally places a header row above the caller's content in the same Column. The
 * header shows the title, marked as a heading, and a tappable keyboard row that calls onKeyboard.
 * The title is also set as the pane title, so accessibility services can announce the panel as a
 * unit.
 */
/**
 * The caller's modifier comes first in the chain, so its own constraints and padding apply before
 * fillMaxSize, background and the border.
 */
@Composable
fun KeyboardPanel(
    title: String,
    onKeyboard: () -> Unit,
    modifier: Modifier = Modifier,
    header: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    val p = LocalNotesPalette.current
    // Ambos strings tiñen el a11y: resueltos en el cuerpo @Composable.
    val titleStr = title
    // keyboardDesc feeds both the click label and the content description, so both announce the
    // same text.
    val keyboardDesc = tr("Volver al teclado", "Back to the keyboard")
    Column(
        modifier
            .fillMaxSize()
            .background(p.raised)
            .drawBehind {
                // Borde superior de 1dp del panel.
                drawLine(
                    p.alt,
                    Offset.Zero,
                    Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx()
                )
            }
            .semantics(mergeDescendants = false) { paneTitle = titleStr },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With header = false, only the background, the border, the pane title and the content
        // remain.
        if (header) {
            // The 48dp minimum height gives a usable touch target, and the end padding is small
            // because the keyboard row adds its own 12dp horizontal padding.
            Row(
                Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = 20.dp, end = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the title all space left after the keyboard row, which pushes
                // that row to the end.
                NText(titleStr, 15, weight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                        .semantics(mergeDescendants = false) { heading() })
                // "Teclado" — vuelta al teclado.
                Row(
                    Modifier.heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
                        .clickable(onClickLabel = keyboardDesc) { onKeyboard() }
                        .semantics(mergeDescendants = true) {
                            // mergeDescendants = true gathers the icon and label into one button
                            // node, described by keyboardDesc.
                            contentDescription = keyboardDesc
                            role = Role.Button
                        }.padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Symbol("keyboard", 20, tint = p.primary)
                    NText(
                        tr("Teclado", "Keyboard"), 14, color = p.primary,
                        weight = FontWeight.SemiBold, maxLines = 1
                    )
                }
            }
        }
        // Content runs in this ColumnScope after the header, so with Arrangement.Top it stacks
        // directly beneath it.
        content()
    }
}

/*
 * Draws a 48dp-high, full-width accessory bar with a thin line along its top edge. From left to
 * right it holds optional leading controls, a content area that takes all remaining width, and
 * optional fixed controls pinned to the end. The content either sits in a plain row or scrolls
 * horizontally beneath a fade into the bar color.
 */
@Composable
fun KeyboardAccessoryBar(
    label: String,
    modifier: Modifier = Modifier,
    background: Color = LocalNotesPalette.current.canvas,
    topLine: Color = LocalNotesPalette.current.edge,
    fixed: @Composable (RowScope.() -> Unit)? = null,
    fixedDivider: Boolean = true,
    leading: @Composable (RowScope.() -> Unit)? = null,
    /** Scroll the content horizontally behind a right-edge fade instead of laying it out in a plain row. */
    slides: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // The background comes before drawBehind in the chain, so the border is painted over the fill.
    // The stroke is centered on y=0, so only half its width falls inside the bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(background)
            .drawBehind {
                // Top border line across the full width
                drawLine(
                    color = topLine,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .testTag("keyboard-accessory")
            .semantics {
                // The label becomes the bar's spoken description, and the traversal group makes
                // screen readers visit the bar's children together as one unit.
                contentDescription = label
                isTraversalGroup = true
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leading controls are unweighted, so they keep their own width ahead of the weighted
        // content area.
        leading?.let {
            Row(modifier = Modifier.padding(start = 4.dp), verticalAlignment = Alignment.CenterVertically) { it() }
        }
        // Both branches give the content weight(1f), so the fixed controls are pushed to the right
        // edge whichever layout is used.
        if (!slides) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(start = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { content() }
        } else Box(modifier = Modifier.weight(1f).fillMaxHeight()) {
            // The 28dp end padding matches the fade width, so when scrolled fully to the end the
            // last item sits clear of the gradient.
            Row(
                modifier = Modifier
                    .fillMaxHeight()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 4.dp, end = 28.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { content() }
            // It is drawn after the scrolling row, so it overlays that row, fading from
            // transparent to the bar color.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(28.dp)
                    .fillMaxHeight()
                    .background(Brush.horizontalGradient(listOf(background.copy(alpha = 0f), background))),
            )
        }
        // Fixed controls sit outside the scrolling area, so they stay visible however far the
        // content is scrolled.
        if (fixed != null) {
            if (fixedDivider) Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(28.dp)
                    .background(LocalNotesPalette.current.edge),
            )
            Row(
                modifier = Modifier.padding(start = 6.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { fixed() }
        }
    }
}

/*
 * Draws one edge button for the bars in one of two looks, chosen by LocalWaLook. Both looks share
 * the icon tint and one accessibility block, so active and pinned state reach TalkBack as well as
 * the colors. The Paneles look hands everything to PanelesIconButton and returns early; the other
 * look builds a 48 dp IconButton that draws the pinned dot itself.
 */
/** Botón de borde de las barras: caja de 48 × 48 con icono 23 (o su
 *  versión Paneles con icono 23). Con `active` el fondo pasa a
 *  secondaryContainer; con `active` o `pinned` el icono toma el color
 *  primary, salvo que se pase `color`. */
@Composable
fun AccessoryButton(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    pinned: Boolean = false,
    color: Color? = null,
    pinnedSaid: String? = tr("Con valor", "Set"),
    onClick: () -> Unit,
) {
    val wa = LocalNotesPalette.current
    // An explicit color always wins; otherwise active or pinned picks primary. For example, color
    // = null, active = false and pinned = true gives wa.primary, and all three unset gives wa.sec.
    val iconTint = color ?: if (active || pinned) wa.primary else wa.sec
    val look = LocalWaLook.current
    // Estado para TalkBack: además del color se expone `selected` y, si el
    // botón está fijado, `pinnedSaid` como descripción de estado.
    val a11yBlock = remember<SemanticsPropertyReceiver.() -> Unit>(label, active, pinned, pinnedSaid) {
        {
            contentDescription = label
            selected = active
            // The state description is set only when both conditions hold, so a caller that passes
            // pinnedSaid = null keeps the pin out of what TalkBack says.
            if (pinned && pinnedSaid != null) stateDescription = pinnedSaid
        }
    }
    // This branch applies neither the 48 dp size nor the secondaryContainer background, and it
    // draws no dot here; it passes active and pinned on to PanelesIconButton.
    if (look == WaLook.Paneles) {
        PanelesIconButton(
            icon,
            23,
            iconTint,
            true,
            modifier.semantics(mergeDescendants = false, properties = a11yBlock),
            active,
            pinned,
            onClick,
        )
        // Without this return, a second, standard button would also be emitted below.
        return
    }
    IconButton(
        onClick = onClick,
        modifier = modifier
            .size(48.dp)
            .semantics(mergeDescendants = false, properties = a11yBlock),
        colors = IconButtonDefaults.iconButtonColors(
            containerColor = if (active) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
            contentColor = iconTint,
        ),
        shape = MaterialTheme.shapes.medium,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Symbol(icon, 23, iconTint)
            // The 10 dp raised circle, padded by 1.5 dp, leaves a 7 dp primary center ringed in
            // wa.raised. The 5 dp offset moves it up and right from the top-end corner.
            if (pinned) {
                // Marca de fijado: un puntito primary arriba a la derecha.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 5.dp, y = (-5).dp)
                        .size(10.dp)
                        .background(wa.raised, CircleShape)
                        .padding(1.5.dp)
                        .background(wa.primary, CircleShape),
                )
            }
        }
    }
}
