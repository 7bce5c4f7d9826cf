/*
 * Builds the compact floating navigation layer: a CompositionLocal carries the navigation
 * callbacks and a focus flag, and FloatingActionsBar reads them as its parameter defaults.
 * FloatingActionsBar first decides whether to draw anything at all. If so, it can show a row of AI
 * shortcuts for selected text, then renders either the Paneles bar or a Material floating toolbar
 * that holds an ask prompt, a search button and the FAB. FAB, AIToggle, CaptureFAB and AskPrompt
 * all take their colors and shapes from the current WaLook and NotesPalette, so one call looks
 * different under each look.
 */
package com.alrerix.android.ui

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
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingToolbarDefaults
import androidx.compose.material3.HorizontalFloatingToolbar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.alrerix.android.R
import com.alrerix.android.flows.tr

/**
 * Bundle of navigation callbacks plus a focus flag. Every callback defaults to a no-op, so a
 * default instance is inert rather than failing.
 */
data class CompactNavigation(
  val search: () -> Unit = {},
  val assistant: () -> Unit = {},
  val capture: () -> Unit = {},
  val captureMenu: () -> Unit = {},
  val focus: Boolean = false,
)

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

// Width taken by the floating capture button next to the toolbar.
private val FloatingFab: Dp = WaTokens.Space.S40 + WaTokens.Space.S16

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
    Icon(MaterialIcon.mic, library(LibraryLabel.Voice), Modifier.size(20.dp))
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
    WaLook.Serena -> palette.ai
    WaLook.Tonal -> palette.text
  }
  val contentColor = when (look) {
    WaLook.Paneles -> RoleColor.CanvasFire
    WaLook.Serena -> palette.onAi
    WaLook.Tonal -> palette.canvas
  }
  // Only Paneles gets the extra elevation, drawn with the same Blob shape the button uses so the
  // shadow matches its outline.
  val shadow = if (look == WaLook.Paneles) {
    modifier.waElevation(
      level = WaTokens.Elevation.L3,
      shape = RoundedCornerShape(WaCurves.Blob),
      color = RoleColor.Ai,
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
private fun AskPrompt(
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
