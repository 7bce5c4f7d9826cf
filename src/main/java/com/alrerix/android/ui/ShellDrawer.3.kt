/*
 * Builds the body of a side drawer that lets the user pick an app module and shows that module's
 * own panel, with settings rows below. It reads and writes the module index on the shared
 * ShellDrawerState, so tapping a different segment changes the zone in place, while tapping the
 * current one reports it through onSelected and closes the drawer. Module numbers 0 to 3 index
 * both the icon list and the label list, so those two lists must stay in the same order.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/**
 * Icon names for modules 0 to 3, in the same order as ModuleLabels.
 */
private val ModuleIcons = listOf("note_stack", "task_alt", "view_kanban", "hub")

/**
 * Side drawer content: module title with close action, the module
 * segments, the current module's zone, then theme, look and footer rows.
 */
@Composable
private fun ColumnScope.ShellDrawerContent(
    state: ShellDrawerState,
    onSelected: (Int) -> Unit,
    palette: NotesPalette,
    footer: ShellDrawerFooter,
    zoneContent: @Composable ColumnScope.(Int) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 8.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small brand symbol beside the module title.
        BrandSymbol(24)
        // The module index is clamped to 0..3 before the label lookup, so any other value still
        // shows a title: 5 shows the label at index 3, and -1 shows the one at index 0.
        NText(
            text = t(ModuleLabels[state.module.coerceIn(0, 3)]),
            size = 20,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() }
                .testTag("shell-drawer-module"),
            maxLines = 1,
        )
        // Closes the drawer through the shared state without reporting a selection.
        TouchIcon(
            name = "close",
            contentDescription = stringResource(R.string.shell_drawer_close),
            color = palette.text,
            onClick = state::close,
        )
    }

    // Segments contain only modules the user keeps visible; the
    // current module is always included.
    val visible = ModuleIcons.indices.filter { it == state.module || AppSettings.moduleVisible(it) }
    // Each segment pairs an icon name with its translated label, in module order, skipping hidden
    // modules.
    val segments = visible.map { ModuleIcons[it] to t(ModuleLabels[it]) }
    // The selection is a position in the filtered list, not a module number: with visible modules
    // [0, 2, 3] and module 2 current, the selected position is 1.
    val selectedIndex = visible.indexOf(state.module)
    IconSegments(
        segments = segments,
        selected = selectedIndex,
        role = Role.Tab,
        onSelected = { position: Int ->
            val index = visible[position]
            if (index == state.module) {
                // Re-tapping the current module reports it and closes the drawer.
                onSelected(index)
                state.close()
            } else {
                // Switching module only; the drawer stays open.
                state.module = index
            }
        },
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .testTag("shell-drawer-modules"),
    )

    // The weight makes the zone take all leftover height, which pushes the divider and the rows
    // after it to the bottom of the drawer.
    Column(
        modifier = Modifier
            .weight(1f)
            .padding(top = 6.dp)
            .testTag("shell-drawer-zone"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The zone is given the module index, so it redraws when a segment is switched while the
        // drawer stays open.
        zoneContent(state.module)
    }

    HorizontalDivider(color = palette.edge)

    // Theme switch sits above the rest.
    ThemeSwitch()

    LookSwitchRow()

    // The rows shown depend on the footer value passed in by the caller.
    ShellDrawerFooterRows(footer)
}

/**
 * Labels are looked up by module number, so their order must match ModuleIcons.
 */
private val ModuleLabels = listOf(
    L.Notes,
    L.Tasks,
    L.Flows,
    L.Graph,
)
