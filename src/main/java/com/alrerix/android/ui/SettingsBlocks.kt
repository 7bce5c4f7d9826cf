/*
 * The settings pages' building blocks. SettingsSection is a heading line; SettingsGroup gathers
 * rows into one framed group (the Paneles card with separators, or a rounded fill in the other
 * looks), optionally captioned; SettingsRow is one line of a group: a leading symbol, a title with
 * a detail line under it, an optional value, a trailing slot and a chevron for rows that open
 * another page. Callers name some values differently (label, sub, message, toggle, drillIn ...);
 * those names are read as the main ones.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Whether the rows of the enclosing group draw their symbols in one neutral colour. */
private val LocalSettingsMono = staticCompositionLocalOf { false }

/** A section heading over the groups that follow it. */
@Composable
fun SettingsSection(title: String) {
    SegmentedGroupHeader(title)
}

/**
 * Rows framed as one group. A non-null [label] is a caption over the group; with [mono] the rows'
 * symbols take one neutral colour.
 */
@Composable
fun SettingsGroup(label: String? = null, mono: Boolean = false, content: @Composable () -> Unit) {
    if (label != null) SegmentedGroupHeader(label, top = 12)
    CompositionLocalProvider(LocalSettingsMono provides mono) {
        if (LocalWaLook.current == WaLook.Paneles) {
            // Paneles: one card frame, separators between the rows it measures.
            PanelesFreeGroup(content)
        } else {
            SettingsFrame(LocalNotesPalette.current.raised, content)
        }
    }
}

/** Rows framed as one group on the [fill] colour. */
@Composable
fun SettingsGroup(fill: Color, content: @Composable () -> Unit) {
    if (LocalWaLook.current == WaLook.Paneles) PanelesFreeGroup(content) else SettingsFrame(fill, content)
}

/** The rounded group frame of the Tonal and Clásica looks. */
@Composable
private fun SettingsFrame(fill: Color, content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(Radius.card)
            .background(fill),
    ) { content() }
}

/**
 * One settings line. [icon] leads; [title] and, under it, [detail]; [value] sits at the end in
 * [valueColor] (with no value, [valueColor] colours the title, as for action rows); [tint] colours
 * symbol and title (for example the error colour for destructive rows). [toggle] and [trailing]
 * are end slots; [chevron] adds the drill-in arrow. A row with [onClick] is a button; when not
 * [enabled] it is dimmed and ignores taps, and [greyed] only dims it. [divider] draws a line
 * under it.
 */
@Composable
fun SettingsRow(
    icon: String? = null,
    title: String = "",
    detail: String? = null,
    toggle: (@Composable () -> Unit)? = null,
    chevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    value: String? = null,
    valueColor: Color? = null,
    tint: Color? = null,
    enabled: Boolean = true,
    greyed: Boolean = false,
    divider: Boolean = false,
    selected: Boolean = false,
    expanded: Boolean? = null,
    // The same values under the other names callers use.
    leading: String? = null,
    label: String? = null,
    subtitle: String? = null,
    sub: String? = null,
    message: String? = null,
    description: String? = null,
    drillIn: Boolean = false,
    showsChevron: Boolean = false,
    action: (@Composable () -> Unit)? = null,
    endContent: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val mono = LocalSettingsMono.current
    val symbol = icon ?: leading
    val name = label ?: title
    val line = detail ?: subtitle ?: sub ?: message ?: description
    val titleInk = tint ?: if (value == null && valueColor != null) valueColor else p.text
    val symbolInk = when {
        tint != null -> tint
        mono -> p.ter
        else -> p.sec
    }
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (selected) Modifier.semantics { this.selected = true } else Modifier)
            .then(
                if (onClick != null) Modifier.clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                else Modifier,
            )
            .then(if (!enabled || greyed) Modifier.alpha(0.5f) else Modifier),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (symbol != null) Symbol(symbol, 22, symbolInk)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                NText(name, 15, titleInk, FontWeight.Medium, lineHeight = 20f)
                if (!line.isNullOrEmpty()) NText(line, 13, p.ter, lineHeight = 18f)
            }
            if (value != null) NText(value, 13, valueColor ?: p.ter, maxLines = 1)
            toggle?.invoke()
            action?.invoke()
            endContent?.invoke()
            trailing?.invoke()
            if (expanded != null) Symbol(if (expanded) "expand_less" else "expand_more", 20, p.ter)
            if (chevron || drillIn || showsChevron) SettingsChevron()
        }
        if (divider) HorizontalDivider(Modifier.padding(start = 20.dp), color = p.edge)
    }
}

/** A row's current value at its end, such as the chosen language. */
@Composable
fun SettingsValue(text: String, color: Color = Color.Unspecified) {
    val p = LocalNotesPalette.current
    NText(text, 14, if (color == Color.Unspecified) p.ter else color, maxLines = 1)
}

/** The drill-in arrow at the end of a row that opens another page. */
@Composable
fun SettingsChevron() {
    Symbol("chevron_right", 20, LocalNotesPalette.current.ter)
}

/** The mark at the end of a row that opens a web page. */
@Composable
fun WebHint() {
    Box(contentAlignment = Alignment.Center) {
        Symbol("open_in_new", 16, LocalNotesPalette.current.ter)
    }
}
