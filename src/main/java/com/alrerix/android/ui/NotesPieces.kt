/*
 * Small pieces the activity sheets and the capture surface draw with: NIcon (a Symbol named with
 * dashes, as in "graphic-eq"), NotesIcons (the symbol names they use), STitle (a sheet's heading),
 * SheetHeroIcon (the round icon at the top of a confirmation sheet), Label (a button's text),
 * NThemedButton with its colours, FilterSection (a titled wrap of filter chips), ModuleToolbar
 * (a module's view tabs, actions and filter button over its active filter chips) and MenuRow (one
 * line of a card's menu).
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Symbol names of the icons the sheets show. */
object NotesIcons {
    const val PlayArrow = "play_arrow"
    const val Warning = "warning"
}

/**
 * The icon [name] as a [Symbol]; the name may be written with dashes ("auto-awesome"), which stand
 * for the font's underscores.
 */
@Composable
fun NIcon(name: String, size: Int = 20, color: Color = Color.Unspecified, filled: Boolean = false) =
    Symbol(name.replace('-', '_'), size, color, filled)

/** A sheet's heading: 17 sp semibold, marked as a heading, with room under it. */
@Composable
fun STitle(text: String, modifier: Modifier = Modifier) {
    NText(
        text,
        17,
        LocalNotesPalette.current.text,
        FontWeight.SemiBold,
        modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp).semantics { heading() },
        maxLines = 2,
    )
}

/** The round [icon] at the top of a confirmation sheet: [tint] on a [fill] disc, centred. */
@Composable
fun SheetHeroIcon(icon: String, fill: Color, tint: Color) {
    Box(Modifier.fillMaxWidth().padding(top = 8.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
            Symbol(icon, 28, tint)
        }
    }
}

/**
 * A button's [text]: on the accent when [primary], otherwise in the palette's text colour; an
 * [accent] colour wins over both.
 */
@Composable
fun Label(text: String, primary: Boolean = true, accent: Color? = null) {
    val p = LocalNotesPalette.current
    NText(text, 15, accent ?: if (primary) p.onPrimary else p.text, FontWeight.SemiBold, maxLines = 1, align = TextAlign.Center)
}

/** The fill and text colours of an [NThemedButton]. */
data class NButtonColors(val fill: Color, val ink: Color)

/** The accent button's colours in [palette]. */
fun nButtonPrimary(palette: NotesPalette) = NButtonColors(palette.primary, palette.onPrimary)

/** A rounded button of [label] in the [variant]'s colours. */
@Composable
fun NThemedButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: NButtonColors = nButtonPrimary(LocalNotesPalette.current),
    enabled: Boolean = true,
) {
    Box(
        modifier
            .clip(Radius.control)
            .background(if (enabled) variant.fill else LocalNotesPalette.current.sunken)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        NText(label, 15, if (enabled) variant.ink else LocalNotesPalette.current.ter, FontWeight.SemiBold, maxLines = 1)
    }
}

/** A [title] over the filter chips the [content] lays out, wrapping onto as many lines as needed. */
@Composable
fun FilterSection(title: String, content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) {
        GroupLabel(title, Modifier.padding(bottom = 6.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { content() }
    }
}

/**
 * A module's toolbar: the [viewTabs] (the [selectedView] one chosen), the [actionTabs] as icons and
 * a filter button counting the [activeCount] filters in use; under them each of the
 * [activeFilters] (label, icon, how to remove it) as a chip that removes it, and a clear chip.
 */
@Composable
fun ModuleToolbar(
    viewTabs: List<String>,
    selectedView: Int,
    onViewSelect: (Int) -> Unit,
    actionTabs: List<LibraryAction>,
    activeCount: Int,
    onFiltersClick: () -> Unit,
    modifier: Modifier = Modifier,
    activeFilters: List<Triple<String, String, () -> Unit>> = emptyList(),
    onClear: () -> Unit = {},
) {
    val p = LocalNotesPalette.current
    Column(modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                if (viewTabs.isNotEmpty()) PillTabs(viewTabs, selectedView, onSelected = onViewSelect)
            }
            actionTabs.forEach { a ->
                TouchIcon(a.icon, a.label ?: t(a.text), color = a.iconColor ?: p.sec, active = a.checked || a.active, onClick = a.click)
            }
            Box(contentAlignment = Alignment.TopEnd) {
                TouchIcon("filter_list", t(L.Filters), color = if (activeCount > 0) p.primary else p.sec, active = activeCount > 0, onClick = onFiltersClick)
                if (activeCount > 0) CountPill(activeCount, Modifier.padding(top = 4.dp, end = 2.dp))
            }
        }
        if (activeFilters.isNotEmpty()) {
            FlowRow(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                activeFilters.forEach { (label, icon, remove) ->
                    LibraryChip(label, active = true, icon = icon, close = true, onClick = remove)
                }
                LibraryChip(t(L.Clear), onClick = onClear)
            }
        }
    }
}

/**
 * One line of a card's menu: the [icon] and [title], an optional [detail] under it, both icon and
 * title in [tint] when given.
 */
@Composable
fun MenuRow(icon: String, title: String, detail: String? = null, tint: Color? = null, onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 20, tint ?: p.sec)
        Column(Modifier.weight(1f)) {
            NText(title, 15, tint ?: p.text, FontWeight.Medium)
            if (detail != null) NText(detail, 12, p.ter, maxLines = 2)
        }
    }
}
