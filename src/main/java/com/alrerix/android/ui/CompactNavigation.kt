package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.MultiContentMeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.lerp
import com.alrerix.android.R
import com.alrerix.android.flows.tr
import kotlin.math.roundToInt

/** Callbacks and counters for the compact navigation chrome. */
@Stable
class CompactNavigation(
    val module: (Int) -> Unit = {},
    val account: () -> Unit = {},
    val activity: () -> Unit = {},
    val search: () -> Unit = {},
    val assistant: () -> Unit = {},
    val capture: () -> Unit = {},
    val captureMenu: () -> Unit = {},
    val captureInNote: (NoteCapture) -> Unit = {},
    val jobs: Int = 0,
    val focus: Boolean = false,
    val noteCapture: (String) -> Unit = {},
    val readAloud: (String) -> Unit = {},
    val recordings: Int = 0,
    val toggleFocus: () -> Unit = {},
    val settings: () -> Unit = {},
    val attention: Int = 0,
    val drawer: (Int) -> Unit = {},
)

/*
 * Exposes composition locals so descendants read these objects without explicit parameters.
 */
/*
 * Draws the compact module bar: a transparent top app bar whose title is a canvas of module pills,
 * with a menu icon on the left and activity actions on the right. The default callbacks and job
 * count come from a composition-local CompactNavigation. If that navigation is in focus mode, the
 * bar shrinks to one exit control. Otherwise it works out the visible slots, the motion for each
 * slot, the pill fits and the track spans, then hands them all to ModuleBarCanvas.
 */
// Null unless a caller provides shared motion; ModuleBar then remembers its own.
val LocalModuleBarMotion = staticCompositionLocalOf<ModuleBarMotion?> { null }

/**
 * The default onMenu is remembered per drawer and selected, so it passes the current module to
 * drawer and keeps the same identity until either of them changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModuleBar(
    selected: Int,
    onSelect: (Int) -> Unit = LocalCompactNavigation.current.module,
    onMenu: () -> Unit = LocalCompactNavigation.current.drawer.let { drawer ->
        remember(drawer, selected) { { drawer(selected) } }
    },
    onActivity: () -> Unit = LocalCompactNavigation.current.activity,
    jobs: Int = LocalCompactNavigation.current.jobs,
) {
    val palette = LocalNotesPalette.current
    val navigation = LocalCompactNavigation.current
    // The focus check comes first, so in focus mode the function returns before any bar state is
    // remembered.
    if (navigation.focus) {
        // Focus mode shows only the control that leaves it.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 4.dp, end = 4.dp)
                .testTag("focus-exit"),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TouchIcon(
                name = "close_fullscreen",
                label = tr("Salir del modo enfoque", "Leave focus mode"),
                size = 20,
                onClick = navigation.toggleFocus,
            )
        }
        return
    }
    // A width below 360dp counts as narrow, and this flag is passed to both the navigation icon
    // and the actions helper.
    val narrow = LocalConfiguration.current.screenWidthDp < 360
    // Labels and icons are parallel lists indexed by module slot 0 to 3.
    val labels = listOf(L.Notes, L.Tasks, L.Flows, L.Graph)
    val icons = listOf("note_stack", "task_alt", "view_kanban", "hub")
    val motion = LocalModuleBarMotion.current ?: remember { ModuleBarMotion() }
    val reducedMotion = LocalReducedMotion.current
    // The selected module always stays visible, even when hidden in settings.
    val visibleSlots = labels.indices.filter { it == selected || AppSettings.moduleVisible(it) }
    // Holds one motion entry per visible slot, in the same order as visibleSlots.
    val moduleMotion = visibleSlots.map { slot -> motion.of(slot, selected) }
    // A change in the visible set rebuilds every PillFit, which drops any earlier fit state.
    val fits = remember(visibleSlots) { visibleSlots.map { PillFit() } }
    // Restarts whenever the selection, the motion object or the reduced-motion flag changes, and
    // reports the new selection to the motion object.
    LaunchedEffect(selected, motion, reducedMotion) { motion.select(selected, reducedMotion) }
    val waLook = LocalWaLook.current
    val modules = waLook.modules
    val tint = palette.tint2
    // Two floats per visible module.
    val trackSpans = remember(visibleSlots) { FloatArray(visibleSlots.size * 2) }
    // Insets are zeroed and both container colors are transparent, so the bar takes only
    // modules.bar of height.
    TopAppBar(
        modifier = Modifier
            .testTag("compact-modules")
            .steadyAcrossPlaces(),
        title = {
            ModuleBarCanvas(
                moduleMotion,
                trackSpans,
                modules,
                tint,
                fits,
                visibleSlots,
                icons,
                labels,
                selected,
                onSelect,
            )
        },
        navigationIcon = {
            moduleBarNavigationIcon(onMenu, narrow, navigation)
        },
        actions = {
            moduleBarActions(narrow, onActivity, jobs)
        },
        expandedHeight = modules.bar,
        windowInsets = WindowInsets(0, 0, 0, 0),
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color.Transparent,
            scrolledContainerColor = Color.Transparent,
            navigationIconContentColor = palette.text,
            titleContentColor = palette.text,
            actionIconContentColor = palette.sec,
        ),
    )
}

/*
 * Draws one module pill with a three-slot custom layout: the outlined icon, the filled icon and
 * the label. All three are measured once, and only their placement and alpha depend on the open
 * progress. Because open.value is read inside the placement block, animation frames re-place the
 * children without measuring them again. The intrinsic width lets the parent size a named pill
 * before layout.
 */
// Pill for one module in the compact navigation bar: the outlined and filled
// icons cross-fade and slide with the open progress, and the label fades in
// after the icon when the pill is named.

@Composable
private fun ModulePill(
    icon: String,
    label: String,
    active: Boolean,
    open: Animatable<Float, AnimationVector1D>,
    fit: PillFit,
    onClick: () -> Unit,
) {
    val colors = LocalNotesPalette.current
    Layout(
        contents = listOf<@Composable () -> Unit>(
            { Symbol(icon, ModuleBarSpec.Icon, colors.sec, fill = false) },
            { Symbol(icon, ModuleBarSpec.IconSelected, colors.primary, fill = true) },
            { NText(label, ModuleBarSpec.Label, colors.primary, FontWeight.SemiBold, Modifier.clearAndSetSemantics { }, 1) },
        ),
        modifier = Modifier
            .clipToBounds()
            .clickable(onClick = onClick)
            .semantics {
                // The label's own text semantics are cleared, so screen readers announce the name
                // once from here, as a tab with its selected state.
                contentDescription = label
                selected = active
                role = Role.Tab
            },
        measurePolicy = object : MultiContentMeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<List<Measurable>>,
                constraints: Constraints,
            ): MeasureResult {
                // Children are measured with empty Constraints, so each keeps its natural size
                // whatever the pill's own bounds are.
                val collapsed = measurables[0].first().measure(Constraints())
                val icon = measurables[1].first().measure(Constraints())
                val text = measurables[2].first().measure(Constraints())
                // The pill always takes the full maximum size it is offered, so the caller has to
                // bound both dimensions.
                val width = constraints.maxWidth
                val height = constraints.maxHeight
                return layout(width, height) {
                    val progress = open.value
                    val leadingX = ModuleBarSpec.pillStart.toPx()
                    // The closed position is the middle of the touch target. The open position is
                    // the icon's own half-width past the leading inset when named, or the middle
                    // of the fitted width otherwise. If touch is 48px and that target is 30px,
                    // progress .5 gives a center of 39px.
                    val deflatedCenter = if (fit.named) icon.width / 2f + leadingX else fit.width / 2f
                    val iconCenter = lerp(ModuleBarSpec.touch.toPx() / 2f, deflatedCenter, progress)
                    // The two icon alphas always add up to 1, which makes a plain cross-fade.
                    collapsed.placeWithLayer(
                        (iconCenter - collapsed.width / 2f).roundToInt(),
                        (height - collapsed.height) / 2,
                    ) { alpha = (1f - open.value).coerceIn(0f, 1f) }
                    icon.placeWithLayer(
                        (iconCenter - icon.width / 2f).roundToInt(),
                        (height - icon.height) / 2,
                    ) { alpha = open.value.coerceIn(0f, 1f) }
                    // The label's x comes from the fully open layout and never slides. Only its
                    // alpha changes.
                    val textStart = leadingX + icon.width + ModuleBarSpec.iconGap.toPx()
                    // Label alpha stays 0 until progress .30, then rises linearly to 1 at full
                    // open. For example, .65 gives .5.
                    text.placeWithLayer(
                        textStart.roundToInt(),
                        (height - text.height) / 2,
                    ) { alpha = if (fit.named) ((open.value - .30f) / .70f).coerceIn(0f, 1f) else 0f }
                }
            }

            override fun IntrinsicMeasureScope.maxIntrinsicWidth(
                measurables: List<List<IntrinsicMeasurable>>,
                height: Int,
            ): Int {
                val textWidth = measurables[2].first().maxIntrinsicWidth(height)
                // The 21.dp matches the size passed to the filled Symbol, so the two must change
                // together.
                return (ModuleBarSpec.pillStart + 21.dp + ModuleBarSpec.iconGap + ModuleBarSpec.pillEnd)
                    .roundToPx() + textWidth
            }
        },
    )
}

/*
 * Draws the compact shell's menu entry and activity entry, each an icon button that can carry a
 * small overlay marker. The menu button shows only an amber dot when attention is pending. The
 * activity button shows a numbered badge, reading its default job and attention counts from a
 * composition local. That local has no usable default, so something above must provide it before
 * ActivityButton is composed without explicit counts.
 */
@Composable
private fun MenuButton(onMenu: () -> Unit, attention: Int) {
    val palette = LocalNotesPalette.current
    // The spoken label carries the count, e.g. attention 3 formats the attention string with 3,
    // while the visual dot shows no number.
    val label =
        if (attention > 0) stringResource(R.string.shell_menu_attention, attention)
        else stringResource(R.string.shell_menu)
    // The box is the full touch size, so the dot aligned TopEnd sits over the icon's corner rather
    // than outside it.
    Box(
        Modifier
            .size(ModuleBarSpec.touch)
            .testTag("shell-menu"),
        contentAlignment = Alignment.TopStart,
    ) {
        TouchIcon("menu", label, tint = palette.text, size = 24, onClick = onMenu)
        // Zero or negative counts show no dot.
        if (attention > 0) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(10.dp)
                    .size(WaTokens.Space.s8)
                    .clip(CircleShape)
                    .background(palette.amber)
                    // The canvas ring separates the dot from the glyph it overlaps.
                    .border(1.5.dp, palette.canvas, CircleShape)
                    .testTag("shell-menu-attention"),
            )
        }
    }
}

/** Activity entry with a count badge; a pending attention count takes precedence over running jobs. */
@Composable
fun ActivityButton(
    onActivity: () -> Unit,
    jobs: Int = LocalCompactNavigation.current.jobs,
    attention: Int = LocalCompactNavigation.current.attention,
) {
    val palette = LocalNotesPalette.current
    // Negative counts count as no state, same as zero.
    val hasState = jobs > 0 || attention > 0
    // Only the nonzero parts join the label, e.g. jobs 2 and attention 0 give the activity text
    // plus the in-progress part.
    val label =
        listOfNotNull(
                tr("Actividad", "Activity"),
                if (jobs > 0) tr("{0} en curso", "{0} in progress", jobs) else null,
                if (attention > 0) tr("{0} piden atención", "{0} need attention", attention)
                else null,
            )
            .joinToString(", ")
    Box(
        Modifier
            .size(48.dp)
            .testTag("activity-entry")
    ) {
        TouchIcon("timeline", label, onClick = onActivity)
        val attentionTone = attention > 0
        // Attention wins over jobs: jobs 2 and attention 1 show an amber badge reading 1.
        val count = if (attentionTone) attention else jobs
        if (hasState) {
            // A minimum size rather than a fixed one lets multi-digit counts widen the badge.
            Box(
                Modifier.align(Alignment.TopEnd)
                    .padding(6.dp)
                    .sizeIn(minWidth = 16.dp, minHeight = 16.dp)
                    .clip(CircleShape)
                    .background(
                        if (attentionTone) palette.amber
                        else palette.primary
                    )
                    .testTag(
                        if (attentionTone) "activity-badge-attention"
                        else "activity-badge"
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Text colour pairs with the background: onPrimary on primary, BrandInk.viewer on
                // amber.
                NText(
                    count.toString(),
                    fontSize = 10,
                    color =
                        if (attention == 0) palette.onPrimary else BrandInk.viewer,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/*
 * Builds the compact floating navigation layer: a CompositionLocal carries the navigation
 * callbacks and a focus flag, and FloatingActionsBar reads them as its parameter defaults.
 * FloatingActionsBar first decides whether to draw anything at all. If so, it can show a row of AI
 * shortcuts for selected text, then renders either the Paneles bar or a Material floating toolbar
 * that holds an ask prompt, a search button and the FAB. FAB, AIToggle, CaptureFAB and AskPrompt
 * all take their colors and shapes from the current WaLook and NotesPalette, so one call looks
 * different under each look.
 */
/**
 * Closed set of compact-mode destinations. Each one carries only its own data: a query for Search,
 * a path for Note and Focus, and an optional path for Assistant. Note's draft flag is false unless
 * given.
 */
sealed interface CompactSurface {
  object Notes : CompactSurface
  data class Search(val query: String) : CompactSurface
  object Journal : CompactSurface
  object Settings : CompactSurface
  data class Note(val path: String, val draft: Boolean = false) : CompactSurface
  data class Focus(val path: String) : CompactSurface
  data class Assistant(val path: String?) : CompactSurface
}

/**
 * Static local, so a screen with no provider gets the inert default CompactNavigation. Changing
 * the provided value recomposes the whole subtree under the provider rather than only the readers.
 */
val LocalCompactNavigation: ProvidableCompositionLocal<CompactNavigation> =
  staticCompositionLocalOf { CompactNavigation() }

/**
 * Thin wrapper that fixes FAB to the "add" icon with a localized label; colors and shape come from
 * FAB's look rules.
 */
@Composable
fun NewFAB(onClick: () -> Unit, modifier: Modifier = Modifier) {
  FAB(
    icon = "add",
    label = tr("Nota", "Note"),
    onClick = onClick,
    modifier = modifier,
  )
}

/**
 * Circular capture button whose colors flip under the Tonal look: text color as container and
 * canvas as content. Every other look uses primary and onPrimary.
 */
@Composable
fun CaptureFAB(
  look: WaLook,
  palette: NotesPalette,
  onCapture: () -> Unit,
  onCaptureMenu: () -> Unit,
  modifier: Modifier = Modifier,
  pulse: Boolean = false,
) {
  val containerColor = if (look == WaLook.Tonal) palette.text else palette.primary
  val contentColor = if (look == WaLook.Tonal) palette.canvas else palette.onPrimary
  // Same S40 + S16 sum as FloatingFab, which FloatingActionsBar subtracts from the available
  // width.
  val size = WaTokens.Space.S40 + WaTokens.Space.S16
  FloatingActionButton(
    onClick = onCapture,
    modifier = modifier
      .size(size)
      .padding(end = WaTokens.Space.S16)
      .testTag("toolbar-capture"),
    containerColor = containerColor,
    contentColor = contentColor,
    shape = CircleShape,
    interactionSource = remember { MutableInteractionSource() },
  ) {
    Icon(MaterialIcon.mic, t(L.Dictate), Modifier.size(20.dp))
  }
}

@Composable
private fun RedDot(modifier: Modifier) {
  Box(
    modifier
      .size(8.dp)
      .clip(CircleShape)
      .background(Color(0xFFE05B5B)),
  )
}

/**
 * Look-driven action button. The two when expressions have no else branch, so every WaLook value
 * needs its own branch here.
 */
@Composable
fun FAB(
  icon: String,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  label: String? = null,
) {
  val look = LocalWaLook.current
  val palette = LocalNotesPalette.current
  val containerColor = when (look) {
    WaLook.Paneles -> RoleColor.Ai
    WaLook.Clasica -> palette.ai
    WaLook.Tonal -> palette.text
  }
  val contentColor = when (look) {
    WaLook.Paneles -> RoleColor.CanvasFire
    WaLook.Clasica -> palette.onAi
    WaLook.Tonal -> palette.canvas
  }
  // Only Paneles gets the extra elevation, drawn with the same Blob shape the button uses so the
  // shadow matches its outline.
  val shadow = if (look == WaLook.Paneles) {
    modifier.waElevation(
      level = WaTokens.Elevation.L3,
      shape = RoundedCornerShape(WaCurves.Blob),
      dark = palette.dark,
    )
  } else {
    modifier
  }

  FloatingActionButton(
    onClick = onClick,
    modifier = shadow.heightIn(min = WaTokens.Height.IconBox),
    containerColor = containerColor,
    contentColor = contentColor,
    shape = if (look == WaLook.Paneles) RoundedCornerShape(WaCurves.Blob) else CircleShape,
    interactionSource = remember { MutableInteractionSource() },
  ) {
    Row(
      modifier = Modifier.padding(horizontal = WaTokens.Space.S16, vertical = WaTokens.Space.S8),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
    ) {
      Symbol(icon = icon, size = 16, color = LocalContentColor.current)
      // A null or empty label yields an icon-only button.
      if (!label.isNullOrEmpty()) {
        NText(label, size = 13, weight = FontWeight.SemiBold)
      }
    }
  }
}

/**
 * Round or pill AI switch. When active it is filled with the AI color, or text color under Tonal.
 * When inactive it uses the raised background with a faint AI border.
 */
@Composable
fun AIToggle(
  active: Boolean,
  palette: NotesPalette,
  modifier: Modifier = Modifier,
  size: Dp = 48.dp,
  onClick: () -> Unit,
) {
  val look = LocalWaLook.current
  val shape = if (look == WaLook.Paneles) {
    RoundedCornerShape(WaCurves.Pill)
  } else {
    CircleShape
  }
  val color = if (look == WaLook.Tonal) palette.text else palette.ai
  val foreground = if (look == WaLook.Tonal) palette.canvas else palette.onAi
  // Elevation appears only when the look is Paneles and the toggle is active; every other case
  // uses L0.
  val shadow = if (look == WaLook.Paneles && active) {
    WaTokens.Elevation.L2
  } else {
    WaTokens.Elevation.L0
  }

  Box(
    modifier = modifier
      .waElevation(shadow, shape, palette.dark)
      .clip(shape)
      .background(if (active) color else palette.raised)
      .then(
        if (active) {
          Modifier
        } else {
          Modifier.border(1.dp, palette.ai.copy(alpha = 0.25f), shape)
        },
      )
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null,
        onClick = onClick,
      )
      .size(size),
    contentAlignment = Alignment.Center,
  ) {
    Symbol(
      icon = "auto_awesome",
      size = (size.value * 0.4f).toInt(),
      color = if (active) foreground else palette.ai,
      fill = active,
    )
  }
}

/**
 * The callback defaults read LocalCompactNavigation at the call site, so callers usually pass only
 * context and the selection flags. Context null means the bar sits on a list screen; a non-null
 * context means it sits inside a note.
 */
@Composable
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3ExpressiveApi::class)
fun FloatingActionsBar(
  modifier: Modifier = Modifier,
  context: String? = null,
  onSearch: () -> Unit = LocalCompactNavigation.current.search,
  onAssistant: () -> Unit = LocalCompactNavigation.current.assistant,
  onCapture: () -> Unit = LocalCompactNavigation.current.capture,
  onCaptureMenu: () -> Unit = LocalCompactNavigation.current.captureMenu,
  selectedText: Boolean = false,
  onSelectionAction: (String) -> Unit = {},
  keyboardVisible: Boolean = WindowInsets.isImeVisible,
  fade: Color = LocalNotesPalette.current.canvas,
  fadeHeight: Int = 84,
  capturePulse: Boolean = CapturePulse.on,
  preview: Boolean = false,
) {
  // A preview always shows; otherwise the bar hides while typing, under a sheet, or in focus mode.
  val hidden = !preview &&
    (keyboardVisible || OpenSheets.any || context == null && LocalCompactNavigation.current.focus)
  if (hidden) return

  val palette = LocalNotesPalette.current
  // Without a context the label is the general search string; inside a note it becomes the
  // find-in-note wording.
  val searchLabel = if (context == null) t(L.Search) else tr("Buscar en la nota", "Find in note")
  val newLabel = stringResource(R.string.capture_button_new)
  val look = LocalWaLook.current

  Column(
    modifier = modifier.fillMaxWidth().testTag("floating-actions"),
  ) {
    if (selectedText) {
      Row(
        modifier = Modifier
          .horizontalScroll(rememberScrollState())
          .padding(horizontal = 16.dp)
          .testTag("selection-ai"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
      ) {
        // Each shortcut passes its English label, not the display label, to onSelectionAction, so
        // the action value stays the same whatever language is shown.
        listOf(
          SelectionShortcut("improve", "Mejorar redacción", "Improve writing", "auto_fix_high"),
          SelectionShortcut("summarize", "Resumir", "Summarize", "short_text"),
          SelectionShortcut("translate", "Traducir", "Translate", "translate"),
          SelectionShortcut("explain", "Explicar", "Explain", "help"),
        ).forEach { shortcut ->
          val label = tr(shortcut.es, shortcut.en)
          // The 48dp outer box holds the click target, while the visible pill inside is only 36dp
          // tall.
          Box(
            modifier = Modifier
              .height(48.dp)
              .clickable { onSelectionAction(shortcut.en) }
              .semantics {
                contentDescription = label
                role = Role.Button
              },
            contentAlignment = Alignment.Center,
          ) {
            Row(
              modifier = Modifier
                .height(36.dp)
                .waElevation(WaTokens.Elevation.Popover, CircleShape, palette.dark)
                .clip(CircleShape)
                .background(palette.raised)
                .border(1.dp, palette.ai.copy(alpha = 0.25f), CircleShape)
                .padding(horizontal = 12.dp),
              horizontalArrangement = Arrangement.spacedBy(6.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Symbol(shortcut.icon, 17, palette.ai)
              NText(label, size = 13, weight = FontWeight.Medium, color = palette.ai, maxLines = 1)
            }
          }
        }
      }
    }

    val ask = tr("Pregúntale a tu IA", "Ask your AI")
    // On a list screen the button captures directly; inside a note it opens the capture menu
    // instead.
    val onCaptureClick = { if (context == null) onCapture() else onCaptureMenu() }
    // Holding the button opens the capture menu, with the button's own capture as its Dictate.
    val hold = Modifier.captureHold { onHoldCaptureMenu(onCapture, context, onCaptureMenu) }
    val askPrompt: @Composable (Modifier) -> Unit = { m ->
      AskPrompt(m, context, selectedText, preview, ask, onAssistant)
    }

    // Paneles gets its own bar. There the prompt is built with a null click handler, and
    // onAssistant is passed to PanelesActionsBar separately.
    if (look == WaLook.Paneles) {
      PanelesActionsBar(
        searchLabel,
        onSearch,
        ask,
        onAssistant,
        newLabel,
        capturePulse,
        onCaptureClick,
        preview,
        fade,
        fadeHeight,
        hold,
      ) {
        AskPrompt(Modifier.fillMaxWidth(), context, selectedText, preview, ask, null)
      }
    } else {
      // Gradient runs from fully transparent at the top to the opaque fade color at 58% of
      // fadeHeight, then stays opaque. With the default 84, that is about 49dp down. This lets
      // content scroll under the bar.
      Box(
        Modifier
          .fillMaxWidth()
          .height(fadeHeight.dp)
          .background(
            Brush.verticalGradient(
              0f to fade.copy(alpha = 0f),
              0.58f to fade,
            ),
          ),
        contentAlignment = Alignment.TopStart,
      ) {
        BoxWithConstraints(
          modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
        ) {
          // The space left for the toolbar is the full width minus the FAB slot and an S8 gap. The
          // prompt width then also drops the search button's touch target and S24 of toolbar
          // padding.
          val paidWidth = maxWidth - FloatingFab - WaTokens.Space.S8
          val fieldWidth = paidWidth - WaTokens.Height.TouchTarget - WaTokens.Space.S24
          // Tonal uses the library's vibrant toolbar colors; every other look uses standard colors
          // tinted with the palette.
          val toolbarContainerColor = when (look) {
            WaLook.Tonal -> FloatingToolbarDefaults.vibrantFloatingToolbarColors()
            else -> FloatingToolbarDefaults.standardFloatingToolbarColors(
              toolbarContainerColor = palette.raised,
              toolbarContentColor = palette.text,
            )
          }
          // No shadow on dark palettes; light palettes get S4.
          val toolbarShadow = if (palette.dark) 0.dp else WaTokens.Space.S4

          HorizontalFloatingToolbar(
            expanded = true,
            modifier = Modifier.testTag("floating-toolbar"),
            colors = toolbarContainerColor,
            floatingActionButton = {
              FAB(
                icon = "add",
                label = newLabel,
                onClick = onCaptureClick,
                modifier = hold,
              )
            },
            expandedShadowElevation = toolbarShadow,
          ) {
            // The width is clamped at zero, because on a very narrow screen the subtractions above
            // can go negative.
            askPrompt(Modifier.width(fieldWidth.coerceAtLeast(0.dp)))
            IconButton(
              onClick = onSearch,
              enabled = !preview,
              modifier = Modifier.semantics { contentDescription = searchLabel },
            ) {
              Symbol(MaterialIcon.search, 20, LocalContentColor.current)
            }
          }
        }
      }
    }
  }
}

/**
 * Renders the ask field for the current look. q is the note context, and a null onClick makes the
 * field inert.
 */
@Composable
private fun AskPromptPlain(
  modifier: Modifier,
  q: String?,
  selectedText: Boolean,
  preview: Boolean,
  placeholder: String,
  onClick: (() -> Unit)?,
) {
  val look = LocalWaLook.current
  val palette = LocalNotesPalette.current

  if (look == WaLook.Paneles) {
    // A null q stays null; any other value is trimmed before PromptField sees it.
    val q = if (q == null) null else q.trim()

    PromptField(
      q = q,
      modifier = modifier,
      placeholder = placeholder,
      onClick = onClick,
    )
  } else {
    val square = WaTokens.Radius.S24
    // The non-Paneles prompt is a button-role row with no ripple. Its height is at least the touch
    // target so it stays tappable even when the label is short.
    Row(
      modifier = Modifier
        .testTag("nav-ask")
        .waElevation(WaTokens.Elevation.L2, RoundedCornerShape(square), palette.dark)
        .background(palette.surface, RoundedCornerShape(square))
        .clickable(
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
          onClick = onClick ?: {},
        )
        .semantics { role = Role.Button }
        .heightIn(min = WaTokens.Height.TouchTarget)
        .padding(horizontal = WaTokens.Space.S12, vertical = WaTokens.Space.S12),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
    ) {
      Symbol(MaterialIcon.search, 18, palette.ai)
      NText(placeholder, 15, palette.soft, FontWeight.Medium, maxLines = 1)
    }
  }
}

/*
 * Private helpers for compact navigation: two forward a shortcut selection or a capture-menu hold
 * to caller callbacks. The other two render either a floating action button or an inline toolbar
 * overflow button followed by caller-supplied content.
 */
/**
 * Size for the floating button is the sum of two spacing tokens, passed as the last argument to
 * AlrerixFab.
 */
private val FloatingFab = WaTokens.Space.s40 + WaTokens.Space.s16

private fun onShortcutSelected(
    onSelect: (String) -> Unit,
    shortcut: SelectionShortcut
) = onSelect(shortcut.key)

/** Runs [onHold] once a press outlasts a long press, and takes the rest of that press from the button below. */
private fun Modifier.captureHold(onHold: () -> Unit): Modifier = pointerInput(onHold) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var lifted = false
        withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            waitForUpOrCancellation(PointerEventPass.Initial)
            lifted = true
        }
        if (lifted) return@awaitEachGesture
        onHold()
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        } while (event.changes.any { it.pressed })
    }
}

private fun onHoldCaptureMenu(
    onHold: () -> Unit,
    description: String?,
    onClick: () -> Unit
) {
    // The hold is recorded before onClick runs, and its flag is true only when a description is
    // non-null.
    CaptureMenuOrigin.hold(onHold, description != null)
    onClick()
}

@Composable
private fun floatingActionFab(onClick: () -> Unit, description: String, isInert: Boolean, look: WaLook) {
    // Only the Tonal look gets a circle; every other look uses r16 rounded corners.
    val shape = if (look == WaLook.Tonal) CircleShape else RoundedCornerShape(WaTokens.Radius.r16)
    AlrerixFab(onClick, description, isInert, shape, FloatingFab)
}

@Composable
private fun RowScope.toolbarFabContent(
    onClick: () -> Unit,
    isInert: Boolean,
    description: String,
    content: @Composable (Modifier) -> Unit,
    maxWidth: Dp
) {
    // The inert modifier is added only when isInert is set.
    val modifier = Modifier.then(if (isInert) Modifier.inert() else Modifier)
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics {
            contentDescription = description
        }
    ) {
        // The icon has a null description because the button's semantics already carry it.
        Icon(Icons.Rounded.MoreVert, contentDescription = null)
    }
    // The content is placed after the button in the row, limited to maxWidth, with touch-target
    // height and a circular clip.
    content(
        Modifier
            .widthIn(max = maxWidth)
            .height(WaTokens.Height.touchTarget)
            .clip(CircleShape)
    )
}

/*
 * Renders a single assistant prompt row: an orb, a one-line prompt text that steps down to shorter
 * candidates whenever it overflows, and, when a context string is given, a rounded chip showing
 * that context. The row is clickable and exposed as a button only when onAssistant is supplied.
 * promptIndex is the only state. The text's layout callback advances it, and the semantics block
 * reads it. It restarts at zero whenever the candidate list changes.
 */
@Composable
private fun AskPrompt(
    modifier: Modifier,
    context: String?,
    selectedText: Boolean,
    preview: Boolean,
    ask: String,
    onAssistant: (() -> Unit)?,
) {
    val palette = LocalNotesPalette.current

    // Candidate prompts, longest first; the next one is tried when a prompt overflows.
    val prompts =
        if (context == null) {
            // Without context, the full ask string is tried first and the shorter tr label second;
            // with a context chip present, only the short label is offered.
            listOf(ask, tr("Pregunta", "Ask"))
        } else {
            listOf(tr("Pregunta", "Ask"))
        }
    // Keyed on prompts, which compare by content, so an equal list keeps its index. A value equal
    // to prompts.size means no candidate fitted.
    var promptIndex by remember(prompts) { mutableIntStateOf(0) }
    // Preview rows are wrapped in Modifier.inert() ahead of any click handling chained below.
    val base = modifier.then(if (preview) Modifier.inert() else Modifier)
    val openAction =
        if (onAssistant == null) {
            Modifier
        } else {
            Modifier
                .clickable(
                    onClickLabel = ask,
                    onClick = onAssistant,
                )
                .semantics(mergeDescendants = true) {
                    role = Role.Button
                    // No prompt text is shown once all of them overflowed, so name the action here.
                    if (promptIndex >= prompts.size) {
                        contentDescription = ask
                    }
                }
        }
    Row(
        modifier = base
            .then(openAction)
            .padding(start = if (onAssistant == null) 0.dp else 8.dp, end = if (onAssistant == null) 0.dp else 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Orb()
        // fill = false lets the text take only the width left beside the orb and chip. That bound
        // is what makes hasVisualOverflow fire. With two candidates, a first overflow moves to
        // index 1, and a second moves to 2, which removes the Text.
        Box(modifier = Modifier.weight(1f, fill = false)) {
            if (promptIndex < prompts.size) {
                Text(
                    prompts[promptIndex],
                    color = palette.sec,
                    fontSize = 15.sp,
                    lineHeight = 22.5.sp,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    fontFamily = SkinSans,
                    maxLines = 1,
                    softWrap = false,
                    // Fall back to the next, shorter prompt when this one does not fit.
                    onTextLayout = { if (it.hasVisualOverflow) promptIndex += 1 },
                )
            }
        }
        if (context != null) {
            Row(
                modifier = Modifier
                    .height(28.dp)
                    .clip(CircleShape)
                    .background(palette.tint)
                    .padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon name depends on whether the context is selected text.
                Symbol(if (selectedText) "format_quote" else "description", 15, palette.primary)
                NText(context, 12, palette.primary, FontWeight.Medium, maxLines = 1)
            }
        }
    }
}

/*
 * Draws the brand floating action button: a gradient-filled button with the brand symbol, an
 * optional pulse ring in the palette's primary colour and the label exposed as its content
 * description. A tap stops the shared CapturePulse before calling the caller's open action.
 */
/**
 * The default modifier carries the test tag, so a caller that passes its own modifier drops that
 * tag unless it adds it.
 */
@Composable
fun AlrerixFab(
    onOpen: () -> Unit,
    label: String,
    pulse: Boolean,
    shape: Shape,
    size: Dp,
    modifier: Modifier = Modifier.testTag("alrerix-button"),
) {
    val palette = LocalNotesPalette.current
    // CapturePulse.stop() runs before onOpen(), so the pulse is already stopped when the caller's
    // action starts. In dark palettes the resting elevation is zero, and every other elevation
    // state is always zero.
    FloatingActionButton(
        onClick = {
            CapturePulse.stop()
            onOpen()
        },
        modifier = modifier
            .size(size)
            .pulseRing(pulse, palette.primary, shape)
            .semantics { contentDescription = label },
        shape = shape,
        containerColor = Color.Transparent,
        contentColor = BrandInk.White,
        elevation = FloatingActionButtonDefaults.elevation(
            defaultElevation = if (palette.dark) 0.dp else WaTokens.Space.s4,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
        ),
    ) {
        // The container colour is transparent, so this Box's gradient fills the whole visible
        // button inside its shape.
        Box(
            modifier = Modifier.fillMaxSize().background(Brush.linearGradient(BrandInk.Gradient)),
            contentAlignment = Alignment.Center,
        ) {
            // Buttons smaller than the floating size get the smaller symbol.
            BrandSymbol(size = if (size < FloatingFab) 22 else 26, color = BrandInk.White)
        }
    }
}

/*
 * Draws a round brand button that runs a callback on tap and, while the shared capture-pulse flag
 * is on, draws a ring around itself. AlrerixButton takes CapturePulse.on as its default and
 * passes it to pulseRing. On tap it clears the flag before calling onOpen. pulseRing sits before
 * clip in the modifier chain, so its ring is drawn outside the circle that trims the gradient
 * fill.
 */
/**
 * Round brand button. Tapping it stops the capture pulse before opening.
 */
@Composable
fun AlrerixButton(
    onOpen: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    pulse: Boolean = CapturePulse.on,
    size: Dp = 52.dp,
) {
    val palette = LocalNotesPalette.current
    Box(
        modifier = modifier
            .size(size)
            .pulseRing(pulse, palette.primary, CircleShape)
            .waElevation(WaTokens.Elevation.menu, CircleShape, palette.dark)
            .clip(CircleShape)
            .background(Brush.linearGradient(BrandInk.gradient))
            .clickable(role = Role.Button, onClick = { CapturePulse.stop(); onOpen() })
            .semantics { contentDescription = label }
            .testTag("alrerix-button"),
        contentAlignment = Alignment.Center,
    ) {
        // A size under 52 dp gets symbol size 20; the 52 dp default and anything larger get 26.
        BrandSymbol(if (size < 52.dp) 20 else 26, BrandInk.white)
    }
}

/**
 * Draws a ring behind the element while [on] is set. With reduced motion the ring is a
 * static outline; otherwise it grows and fades out in a loop.
 */
@Composable
fun Modifier.pulseRing(on: Boolean, color: Color, shape: androidx.compose.ui.graphics.Shape): Modifier {
    // When off, the receiver is returned unchanged, so no transition or draw lambda is created.
    if (!on) return this
    val reduce = LocalReducedMotion.current
    // With reduced motion there is no transition and pulse stays null; otherwise t runs from 0 to
    // 1 on the Motion.capturePulse spec, repeating forever.
    val pulse = if (reduce) null else rememberInfiniteTransition(label = "capture-pulse").animateFloat(0f, 1f, infiniteRepeatable(Motion.capturePulse()), label = "capture-pulse-ring")
    // The lambda reads pulse.value at draw time, so each animation frame only redraws; it is
    // rebuilt only when pulse, shape or color change.
    val draw = androidx.compose.runtime.remember(pulse, shape, color) {
        { scope: androidx.compose.ui.graphics.drawscope.DrawScope ->
            val t = pulse?.value ?: 0.25f
            val outline = shape.createOutline(scope.size, scope.layoutDirection, scope)
            // t=0 gives scale 1 and t=1 gives 1.5; the static ring uses t=0.25, so scale 1.125.
            val scale = 1f + t * 0.50f
            scope.withTransform({ scale(scale, pivot = scope.center) }) {
                // The static stroke is divided by scale so it still draws 2 dp wide after the
                // transform; the animated fill fades from alpha 0.45 at t=0 to 0 at t=1.
                if (pulse == null) drawOutline(outline, color.copy(alpha = 0.90f), style = Stroke(2.dp.toPx() / scale))
                else drawOutline(outline, color.copy(alpha = 0.45f * (1f - t)))
            }
        }
    }
    return drawBehind(draw)
}

/**
 * The module pills laid out by ModuleBarMeasurePolicy, with the selected pill's track drawn in
 * [tint] behind it from the spans the layout records in [spans].
 */
@Composable
private fun ModuleBarCanvas(
    progress: List<Animatable<Float, AnimationVector1D>>,
    spans: FloatArray,
    modules: LookModules,
    tint: Color,
    fits: List<PillFit>,
    slots: List<Int>,
    icons: List<String>,
    labels: List<L>,
    selected: Int,
    onSelect: (Int) -> Unit,
) {
    val policy = remember(progress, fits, spans) { ModuleBarMeasurePolicy(progress, fits, spans) }
    Layout(
        content = {
            slots.forEachIndexed { i, slot ->
                ModulePill(icons[slot], t(labels[slot]), slot == selected, progress[i], fits[i]) { onSelect(slot) }
            }
        },
        modifier = Modifier.fillMaxWidth().drawBehind {
            val i = slots.indexOf(selected)
            if (i >= 0 && spans.size > i * 2 + 1) {
                val pill = modules.pill.toPx()
                drawRoundRect(
                    tint,
                    topLeft = Offset(spans[i * 2], (size.height - pill) / 2f),
                    size = Size(spans[i * 2 + 1] - spans[i * 2], pill),
                    cornerRadius = CornerRadius(pill / 2f),
                )
            }
        },
        measurePolicy = policy,
    )
}

/** The bar's leading menu button, with the attention dot of [navigation]. */
@Composable
private fun moduleBarNavigationIcon(onMenu: () -> Unit, narrow: Boolean, navigation: CompactNavigation) {
    MenuButton(onMenu, navigation.attention)
}

/** The bar's trailing activity button; narrow screens leave it out. */
@Composable
private fun moduleBarActions(narrow: Boolean, onActivity: () -> Unit, jobs: Int) {
    if (!narrow) ActivityButton(onActivity, jobs)
}

/**
 * The Paneles look's ask field: the question [q] when there is one, else [placeholder]; a tap runs
 * [onClick], and with none the field only shows.
 */
@Composable
private fun PromptField(q: String?, modifier: Modifier, placeholder: String, onClick: (() -> Unit)?) {
  val palette = LocalNotesPalette.current
  val square = WaTokens.Radius.S24
  Row(
    modifier = modifier
      .testTag("nav-ask")
      .background(palette.surface, RoundedCornerShape(square))
      .then(if (onClick != null) Modifier.clickable(onClick = onClick).semantics { role = Role.Button } else Modifier)
      .heightIn(min = WaTokens.Height.TouchTarget)
      .padding(horizontal = WaTokens.Space.S12, vertical = WaTokens.Space.S12),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
  ) {
    Symbol(MaterialIcon.search, 18, palette.ai)
    NText(q ?: placeholder, 15, if (q == null) palette.soft else palette.text, FontWeight.Medium, maxLines = 1)
  }
}
