/*
 * Builds widgets that switch on the look: each public composable reads LocalWaLook and draws a
 * material3 widget, or its talnolio counterpart when the look is Paneles, with default colours from
 * LocalNotesPalette. In Paneles the checkbox and radio draw the library widget through ShownOnly
 * and StrongEdge, while an outer box carries the size, the semantics and the input. PanelesAlert
 * makes one tap latch with rememberOneAnswer and provides it as LocalOneAnswer to its footer.
 * Every AlertAnswer composed there wraps its click with that latch, so the first answer tapped
 * blocks the others until the latch reopens.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

import zed.rainxch.rikkaui.components.ui.alertdialog.AlertDialog
import zed.rainxch.rikkaui.components.ui.alertdialog.AlertDialogAnimation
import zed.rainxch.rikkaui.components.ui.alertdialog.AlertDialogHeader
import zed.rainxch.rikkaui.components.ui.button.Button
import zed.rainxch.rikkaui.components.ui.button.ButtonVariant
import zed.rainxch.rikkaui.components.ui.progress.Progress
import zed.rainxch.rikkaui.components.ui.spinner.Spinner
import zed.rainxch.rikkaui.components.ui.spinner.SpinnerSize
import zed.rainxch.rikkaui.foundation.LocalRikkaColors
import zed.rainxch.rikkaui.foundation.LocalRikkaShapes
import zed.rainxch.rikkaui.foundation.RikkaTheme

/**
 * A text-only action: a ghost `Button` in the Paneles look, a material `TextButton` otherwise.
 */
@Composable
fun TextAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    contentPadding: PaddingValues? = null,
    // The same value under the other name callers use.
    horizontal: PaddingValues? = contentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    val contentPadding = horizontal
    // In Paneles, contentPadding is ignored and the ghost variant gives the text-only appearance.
    if (LocalWaLook.current == WaLook.Paneles) {
        Button(onClick, modifier, variant = ButtonVariant.Ghost, enabled = enabled) {
            // content has a RowScope receiver, so a Row supplies that scope and centres the items
            // vertically.
            Row(verticalAlignment = Alignment.CenterVertically) { content() }
        }
    } else if (contentPadding != null) {
        // There are two material branches so that a null contentPadding leaves TextButton's own
        // default padding in place.
        TextButton(onClick, modifier, enabled, contentPadding = contentPadding, content = content)
    } else {
        TextButton(onClick, modifier, enabled, content = content)
    }
}

/**
 * Draws its content for show only: the content's semantics are cleared, and a cover laid over it
 * takes the pointer so the widget beneath never reacts by itself.
 */
@Composable
private fun ShownOnly(content: @Composable () -> Unit) {
    // Clearing the semantics leaves the enclosing box as the only accessible node, so screen
    // readers do not announce a second control.
    Box(Modifier.clearAndSetSemantics {}, contentAlignment = Alignment.Center) {
        content()
        // The cover comes after the content, so it sits on top and is hit first. matchParentSize
        // sizes it to the content without enlarging the Box. Taps still reach ancestors such as
        // the toggleable box in WaCheckbox.
        Box(Modifier.matchParentSize().pointerInput(Unit) {})
    }
}

/**
 * Provides the palette's `edge2` as the library's `edge2` colour. With `square`, the first shape
 * of the scale is replaced by a small rounded one; otherwise the theme's shapes stay.
 */
@Composable
private fun StrongEdge(square: Boolean, content: @Composable () -> Unit) {
    // Only edge2 is swapped; every other library colour stays as the current theme has it.
    val palette = LocalNotesPalette.current
    CompositionLocalProvider(
        LocalRikkaColors provides RikkaTheme.colors.copy(edge2 = palette.edge2),
        LocalRikkaShapes provides
            if (square) RikkaTheme.shapes.copy(RoundedCornerShape(WaTokens.Radius.R4)) else RikkaTheme.shapes,
        content = content,
    )
}

/**
 * The material checkbox outside Paneles. In Paneles the library checkbox is drawn for show only,
 * and the surrounding box carries the toggle when there is a callback.
 */
@Composable
fun WaCheckbox(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Outside Paneles the callback goes straight to material, including a null one.
    if (LocalWaLook.current != WaLook.Paneles) {
        Checkbox(checked, onCheckedChange, modifier, enabled)
    } else {
        // minimumInteractiveComponentSize keeps the touch target at the platform minimum even
        // without a callback. toggleable with Role.Checkbox is added only when onCheckedChange is
        // non-null, so a null callback gives a checkbox that is drawn but cannot be changed.
        Box(
            modifier.then(if (onCheckedChange == null) Modifier.minimumInteractiveComponentSize()
            else Modifier.minimumInteractiveComponentSize()
                .toggleable(checked, enabled = enabled, onValueChange = onCheckedChange, role = Role.Checkbox)),
            contentAlignment = Alignment.Center,
        ) {
            ShownOnly {
                StrongEdge(square = true) {
                    // The library checkbox gets an empty callback; the state shown comes only from
                    // the checked argument.
                    zed.rainxch.rikkaui.components.ui.checkbox.Checkbox(checked, {}, enabled = enabled)
                }
            }
        }
    }
}

/**
 * The material radio button outside Paneles. In Paneles the library radio button is drawn for
 * show only, and the surrounding box is selectable when there is a callback.
 */
@Composable
fun WaRadio(
    selected: Boolean,
    onClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    if (LocalWaLook.current != WaLook.Paneles) {
        RadioButton(selected, onClick, modifier, enabled)
    } else {
        // This mirrors WaCheckbox: selectable with Role.RadioButton is added only when onClick is
        // non-null.
        Box(
            modifier.then(if (onClick == null) Modifier.minimumInteractiveComponentSize()
            else Modifier.minimumInteractiveComponentSize()
                .selectable(selected, enabled = enabled, onClick = onClick, role = Role.RadioButton)),
            contentAlignment = Alignment.Center,
        ) {
            ShownOnly {
                StrongEdge(square = false) {
                    // square = false keeps the theme's shapes, so the radio keeps its own
                    // rounding.
                    zed.rainxch.rikkaui.components.ui.radio.RadioButton(selected, {}, enabled = enabled)
                }
            }
        }
    }
}

/**
 * Shows an indeterminate spinner in either look. An unspecified colour falls back to the palette's
 * primary. The requested size is applied exactly on the material indicator. In Paneles it only
 * picks a size step: 18dp or less gives Sm, 32dp or more gives Lg, and anything between, such as
 * the 24dp default, gives Default. The modifier is not sized in Paneles.
 */
@Composable
fun WaSpinner(
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    size: Dp = 24.dp,
) {
    val palette = LocalNotesPalette.current
    if (LocalWaLook.current != WaLook.Paneles) {
        // The stroke is 3dp for sizes of 32dp and up, and 2dp otherwise. For example, 24dp gives
        // 2dp and 40dp gives 3dp.
        CircularProgressIndicator(
            modifier = modifier.size(size),
            color = color.takeOrElse { palette.primary },
            strokeWidth = if (size > 18.dp && size >= 32.dp) 3.dp else 2.dp,
        )
    } else {
        Spinner(
            modifier = modifier,
            size = when {
                size <= 18.dp -> SpinnerSize.Sm
                size >= 32.dp -> SpinnerSize.Lg
                else -> SpinnerSize.Default
            },
            color = color.takeOrElse { palette.primary },
            label = et("Cargando", "Loading"),
        )
    }
}

/**
 * The fallback is a lambda, so the palette colour is read only when the colour is
 * Color.Unspecified.
 */
private fun Color.takeOrElse(other: () -> Color): Color = if (this == Color.Unspecified) other() else this

/**
 * A full-width progress track: the material linear indicator outside Paneles, the library's
 * `Progress` bar in Paneles.
 */
@Composable
fun WaProgress(
    progress: () -> Float,
    modifier: Modifier = Modifier.fillMaxWidth(),
    color: Color = Color.Unspecified,
    track: Color = Color.Unspecified,
) {
    // The material indicator takes the lambda itself, so it can read the progress later. The
    // Paneles branch calls progress() during composition instead.
    if (LocalWaLook.current != WaLook.Paneles) {
        val palette = LocalNotesPalette.current
        LinearProgressIndicator(
            progress = progress,
            modifier = modifier,
            color = color.takeOrElse { palette.primary },
            trackColor = track.takeOrElse { palette.alt },
        )
    } else {
        // The bar takes a plain fraction, kept within 0..1 here.
        Progress(progress().coerceIn(0f, 1f), modifier, trackColor = track, fillColor = color, height = 4.dp)
    }
}

/**
 * Wraps actions so that only the first tap runs; the latch opens again once the
 * double-tap timeout from `ViewConfiguration` has passed.
 */
@Composable
fun rememberOneAnswer(): (() -> Unit) -> () -> Unit {
    // The timeout is read once when the effect starts and sets how long the latch stays closed.
    val timeout = LocalViewConfiguration.current.doubleTapTimeoutMillis
    val answered = remember { mutableStateOf(false) }
    // The effect restarts whenever answered changes. When it turns true, it waits out the timeout
    // and then reopens the latch; when it turns false, it does nothing.
    LaunchedEffect(answered.value) {
        if (answered.value) {
            delay(timeout)
            answered.value = false
        }
    }
    // The wrapper is remembered without keys, so every action wrapped here shares the same
    // answered state for as long as the composition lives. A second tap within the timeout, on any
    // wrapped action, is dropped.
    return remember {
        { action ->
            {
                // The latch closes before the action runs, so a tap that arrives while the action
                // is running is already blocked.
                if (!answered.value) {
                    answered.value = true
                    action()
                }
            }
        }
    }
}

/**
 * An alert in the Paneles look. The title and message are joined into one content description,
 * the dialog does not animate when reduced motion is on, and the answers share one tap latch.
 */
@Composable
fun PanelesAlert(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    answers: @Composable () -> Unit,
) {
    val palette = LocalNotesPalette.current
    val oneAnswer = rememberOneAnswer()
    // A title that already ends in punctuation gets no extra period before the message.
    val said = title.trimEnd()
        .let {
            // For example, "Delete?" gives "Delete? <message>" and "Delete" gives "Delete.
            // <message>". Trailing spaces are trimmed first. An empty title has no last character,
            // so it falls to the period branch.
            when (it.lastOrNull()) {
                '?', '.', '!', ':', '…' -> "$it $message"
                else -> "$it. $message"
            }
        }
    // Only a dark palette changes the theme, swapping in the palette's hover colour; every other
    // theme value is passed through as it is.
    RikkaTheme(
        colors = if (palette.dark) RikkaTheme.colors.copy(hover = palette.hover) else RikkaTheme.colors,
        typography = RikkaTheme.typography,
        spacing = RikkaTheme.spacing,
        shapes = RikkaTheme.shapes,
        motion = RikkaTheme.motion,
        elevation = RikkaTheme.elevation,
    ) {
        // The joined description sits on the dialog's modifier, so the title and message are read
        // out together.
        AlertDialog(
            true,
            onDismiss,
            {},
            modifier
                .semantics { contentDescription = said }
                .padding(horizontal = 24.dp, vertical = 24.dp),
            title,
            if (LocalReducedMotion.current) {
                AlertDialogAnimation.None
            } else {
                AlertDialogAnimation.FadeScale
            },
        ) {
            // The header scrolls when it runs long; the footer stays below it.
            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // With weight and fill = false, the header takes only the height it needs, up to
                // the space the footer leaves. A long message then scrolls instead of pushing the
                // answers off screen.
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                    AlertDialogHeader(title = title, description = message)
                }
                // Answers line up at the end and wrap onto new rows 8dp apart when they do not fit
                // on one line.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only answers composed inside this provider get the latch; the default
                    // wrapper used elsewhere passes actions through unchanged.
                    CompositionLocalProvider(LocalOneAnswer provides oneAnswer) { answers() }
                }
            }
        }
    }
}

/**
 * The wrapper an alert's footer hands to its answers; by default actions pass through unchanged.
 */
private val LocalOneAnswer = staticCompositionLocalOf<(() -> Unit) -> () -> Unit> { { it } }

/**
 * Shows a dialog answer as a library button whose click goes through the nearest LocalOneAnswer
 * wrapper. deletes is checked before main, so an answer with both set is drawn as destructive; an
 * answer with neither set is drawn as an outline button.
 */
@Composable
fun AlertAnswer(
    text: String,
    onClick: () -> Unit,
    main: Boolean = false,
    deletes: Boolean = false,
    // The same values under the other names callers use.
    primary: Boolean = main,
    destructive: Boolean = deletes,
) {
    val main = primary
    val deletes = destructive
    Button(
        text = text,
        onClick = LocalOneAnswer.current(onClick),
        variant = when {
            deletes -> ButtonVariant.Destructive
            main -> ButtonVariant.Default
            else -> ButtonVariant.Outline
        },
    )
}
