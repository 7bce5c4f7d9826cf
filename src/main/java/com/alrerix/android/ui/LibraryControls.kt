/*
 * The small controls the library and the other screens share: chips, a text input, a slider, a
 * switch, pill tabs, a segmented control, a wrapping chip row and a count pill. Each follows the
 * current WaLook: the Paneles look draws the kit widgets through PanelesLook's wrappers, the other
 * looks draw them from the palette. The slider saves once per gesture: it reports its end only
 * when the value moved and changed (SliderSave), two frames after the finger lifts or when it
 * leaves the screen. Callers name some values differently (text, onPress, maxChars, onChange,
 * tabs, onSelected ...); those names are read as the main ones.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * A chip: [label] (cut to [maxLength] characters) after an optional [icon], outlined, filled in
 * the selection colour when [active]. [close] adds a close mark. [compact] chips are 32 dp tall,
 * others 40 dp; [minHeight] or [height] set the tap height.
 */
@Composable
fun LibraryChip(
    label: String = "",
    active: Boolean = false,
    icon: String? = null,
    enabled: Boolean = true,
    close: Boolean = false,
    compact: Boolean = true,
    minHeight: Int? = null,
    height: Int? = null,
    maxLength: Int? = null,
    // The same values under the other names callers use.
    text: String? = null,
    selected: Boolean? = null,
    leadingIcon: String? = null,
    iconOnly: Boolean = false,
    maxChars: Int? = null,
    onPress: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val limit = maxLength ?: maxChars
    val full = text ?: label
    val shown = if (limit != null && full.length > limit) full.take(limit - 1) + "…" else full
    val on = selected ?: active
    val glyph = icon ?: leadingIcon
    val click = onClick ?: onPress ?: {}
    val closing = close || iconOnly
    val tap = (minHeight ?: height)?.dp ?: if (compact) 32.dp else 40.dp
    if (LocalWaLook.current == WaLook.Paneles) {
        Box(Modifier.heightIn(min = tap), contentAlignment = Alignment.Center) {
            PanelesChip(shown, on, glyph, closing, 0, enabled, null, click)
        }
        return
    }
    val ink = if (on) p.primary else p.text
    Box(
        Modifier
            .heightIn(min = tap)
            .clickable(enabled = enabled, role = Role.Button, onClick = click)
            .then(if (enabled) Modifier else Modifier.alpha(0.5f)),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            Modifier
                .heightIn(min = if (compact) 32.dp else 40.dp)
                .clip(Radius.pill)
                .background(if (on) p.selection else p.raised)
                .border(1.dp, if (on) p.primary else p.edge, Radius.pill)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (glyph != null) Symbol(glyph, 16, ink)
            NText(shown, 13, ink, FontWeight.Medium, maxLines = 1)
            if (closing) Symbol("close", 16, ink)
        }
    }
}

/**
 * A text field on a sunken fill: [value] edited through [onValueChange], [placeholder] while
 * empty, [label] above it. One line when [singleLine]; otherwise it grows from [minLines] to
 * [maxLines] ([multiline] lifts the limit).
 */
@Composable
fun LibraryInput(
    label: String? = null,
    value: String = "",
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    placeholder: String? = null,
    minHeight: Dp = 44.dp,
    minLines: Int = 1,
    maxLines: Int = 4,
    multiline: Boolean = false,
) {
    val p = LocalNotesPalette.current
    androidx.compose.foundation.layout.Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) NText(label, 13, p.sec, FontWeight.Medium)
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .clip(Radius.control)
                .background(p.sunken)
                .border(1.dp, p.edge, Radius.control)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            if (value.isEmpty() && placeholder != null) NText(placeholder, 15, p.ter)
            BasicTextField(
                value,
                onValueChange,
                Modifier.fillMaxWidth().semantics { if (label != null || placeholder != null) contentDescription = label ?: placeholder!! },
                singleLine = singleLine,
                minLines = if (singleLine) 1 else minLines,
                maxLines = when {
                    singleLine -> 1
                    multiline -> Int.MAX_VALUE
                    else -> maxOf(maxLines, minLines)
                },
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                textStyle = TextStyle(color = p.text, fontSize = 15.sp, lineHeight = 21.sp, fontFamily = SkinSans),
                cursorBrush = SolidColor(p.primary),
            )
        }
    }
}

/**
 * A slider over [valueRange] (0–100 by default). [onValueChange] follows the finger;
 * [onValueChangeFinished] runs once per gesture, and only when the value changed.
 */
@Composable
fun LibrarySlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    onValueChangeFinished: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0f..100f,
) {
    val p = LocalNotesPalette.current
    val save = remember { SliderSave(value) }
    val shown = rememberUpdatedState(value)
    val latest = rememberUpdatedState(onValueChangeFinished ?: {})
    val scope = rememberCoroutineScope()
    // Leaving the screen mid-change still saves the last value.
    DisposableEffect(save) { PanelesSliderDisposable(save, shown, latest) }
    Slider(
        value = value,
        onValueChange = {
            save.moved = true
            onValueChange(it)
        },
        modifier = modifier.pointerInput(save) {
            awaitPointerEventScope { awaitSettleGesture { scope.launch { settleSlider(save, shown, latest) } } }
        },
        valueRange = valueRange,
        colors = SliderDefaults.colors(
            thumbColor = p.primary,
            activeTrackColor = p.primary,
            inactiveTrackColor = p.track,
        ),
    )
}

/**
 * A switch showing [checked]. When [interactive] it reports taps through [onCheckedChange];
 * otherwise it only shows the state (the row around it takes the tap). [label] is read to screen
 * readers.
 */
@Composable
fun LibrarySwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)? = null,
    label: String? = null,
    interactive: Boolean = true,
    enabled: Boolean = true,
    compact: Boolean = false,
    // The same values under the other names callers use.
    contentDescription: String? = null,
    checkedContentDescription: String? = null,
    onChange: ((Boolean) -> Unit)? = null,
) {
    val change = onCheckedChange ?: onChange ?: {}
    val said = label ?: contentDescription ?: checkedContentDescription ?: ""
    if (LocalWaLook.current == WaLook.Paneles) {
        PanelesSwitch(checked, change, said, interactive, enabled)
        return
    }
    val p = LocalNotesPalette.current
    val colors = SwitchDefaults.colors(
        checkedThumbColor = p.onPrimary,
        checkedTrackColor = p.primary,
        uncheckedThumbColor = p.ter,
        uncheckedTrackColor = p.track,
        uncheckedBorderColor = p.edge2,
    )
    val scale = if (compact) Modifier.heightIn(max = 28.dp) else Modifier
    if (interactive) {
        Switch(checked, change, scale.semantics { if (said.isNotEmpty()) this.contentDescription = said }, enabled = enabled, colors = colors)
    } else {
        Switch(checked, null, scale.clearAndSetSemantics { }, enabled = enabled, colors = colors)
    }
}

/** A switch placed by the caller's [modifier]; see the main form. */
@Composable
fun LibrarySwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier,
    interactive: Boolean = true,
) {
    Box(modifier) { LibrarySwitch(checked, onCheckedChange, interactive = interactive) }
}

/**
 * Pill tabs over [labels], [selected] marked; a tap reports the tab's index through [onSelect].
 * [height] is the tap height; [fontSize] the label size.
 */
@Composable
fun PillTabs(
    labels: List<String> = emptyList(),
    selected: Int = 0,
    height: Int = 40,
    minWidth: Int = 0,
    fontSize: Int = 14,
    // The same values under the other names callers use.
    tabs: List<String>? = null,
    index: Int? = null,
    tabHeight: Int? = null,
    textSize: Int? = null,
    size: Int? = null,
    onSelected: ((Int) -> Unit)? = null,
    onSelect: ((Int) -> Unit)? = null,
) {
    val names = tabs ?: labels
    val chosen = index ?: selected
    val pick = onSelect ?: onSelected ?: {}
    if (LocalWaLook.current == WaLook.Paneles) {
        PanelesTabs(names, chosen, emptyMap(), null, pick)
        return
    }
    val p = LocalNotesPalette.current
    val textSp = textSize ?: size ?: fontSize
    val pill = tabHeight ?: minOf(height, 36)
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        names.forEachIndexed { i, name ->
            val on = i == chosen
            Box(
                Modifier
                    .heightIn(min = height.dp)
                    .widthIn(min = minWidth.dp)
                    .selectable(on, role = Role.Tab) { pick(i) },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .heightIn(min = pill.dp)
                        .clip(Radius.pill)
                        .background(if (on) p.chip else p.canvas)
                        .border(1.dp, if (on) p.chip else p.edge, Radius.pill)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    NText(name, textSp, if (on) p.primary else p.sec, if (on) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Equal segments over [labels] on a sunken track, [selected] raised; a tap reports the segment's
 * index through [onSelect]. [height] is the track height, [minTouchHeight] the tap height.
 */
@Composable
fun SegmentedControl(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Int = 40,
    fontSize: Int = 14,
    minTouchHeight: Int = 48,
    compact: Boolean = false,
    spacing: Int = 4,
) {
    val p = LocalNotesPalette.current
    Box(modifier.heightIn(min = minTouchHeight.dp), contentAlignment = Alignment.Center) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = height.dp)
                .clip(Radius.control)
                .background(p.sunken)
                .padding(if (compact) 2.dp else 4.dp),
            horizontalArrangement = Arrangement.spacedBy(spacing.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            labels.forEachIndexed { i, name ->
                val on = i == selected
                Box(
                    Modifier
                        .weight(1f)
                        .heightIn(min = (height - if (compact) 4 else 8).dp)
                        .clip(Radius.control)
                        .background(if (on) p.raised else p.sunken)
                        .selectable(on, role = Role.Tab) { onSelect(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    NText(name, fontSize, if (on) p.text else p.sec, if (on) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1)
                }
            }
        }
    }
}

/** Chips laid out in rows that wrap, 8 dp apart. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowChipWrap(modifier: Modifier = Modifier, content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A small count pill showing [count]. */
@Composable
fun CountPill(count: Int, modifier: Modifier = Modifier) = CountPill(count.toString(), modifier)

/** A small count pill, such as "3" beside a heading. */
@Composable
fun CountPill(text: String, modifier: Modifier = Modifier) {
    if (LocalWaLook.current == WaLook.Paneles) {
        PanelesCount(text, modifier)
        return
    }
    val p = LocalNotesPalette.current
    Box(
        modifier
            .heightIn(min = 18.dp)
            .widthIn(min = 18.dp)
            .clip(Radius.pill)
            .background(p.chip)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        NText(text, 11, p.sec, FontWeight.SemiBold, maxLines = 1, tabular = true)
    }
}
