/*
 * Builds the navigation drawer rows for the notes library and for flows. addFolderTreeItems adds
 * items to a caller's lazy list in a fixed order: Home and Pinned entries, a divider, one row per
 * folder, then the unfiled entry. The fixed entries are left out while a folder filter is typed.
 * FlowsDrawerZone draws its own scrolling column with an all-flows row, a divider and one row per
 * flow. Both hold no state and report taps and long presses only through their callbacks.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.net.Folder

/**
 * A row is highlighted only when depthLeaf is true, so passing false draws the tree with nothing
 * selected. Each pair holds a folder and its indent depth, and the rows keep the list's order.
 */
private fun addFolderTreeItems(
    state: LibraryState,
    list: List<Pair<Folder, Int>>,
    index: LibraryIndex,
    depthLeaf: Boolean,
    select: (Folder?, LibraryPlace) -> Unit,
    palette: NotesPalette,
    model: LibraryModel,
    modifyFolder: Boolean,
    perform: (Folder?) -> Unit,
    listScope: LazyListScope,
) {
    // The "tree-" prefix keeps folder keys apart from the fixed keys "all", "pinned", "rule" and
    // "unfiled" in the same lazy list, which rejects duplicate keys.
    val treeKey: (Pair<Folder, Int>) -> String = { pair -> "tree-${pair.first.id}" }
    // Fixed entries are only shown while no folder filter is typed
    if (state.folderQuery.isBlank()) {
        listScope.item(key = "all") {
            TreeRow(
                name = t(L.Home),
                icon = "home",
                depth = 0,
                loose = null,
                count = index.allNotes,
                selected = depthLeaf && state.place == LibraryPlace.All,
                onClick = { select(null, LibraryPlace.All) },
            )
        }
        listScope.item(key = "pinned") {
            TreeRow(
                name = t(L.Pinned),
                icon = "push_pin",
                depth = 0,
                loose = null,
                count = index.pinned,
                selected = depthLeaf && state.place == LibraryPlace.Pinned,
                onClick = { select(null, LibraryPlace.Pinned) },
            )
        }
        listScope.item(key = "rule") {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                color = palette.edge,
            )
        }
    }
    // Folder rows stay visible while filtering. A folder is matched by state.folder, not by place,
    // and a tap keeps the current place, so picking a folder while in Pinned stays in Pinned.
    listScope.items(list, key = treeKey) { pair ->
        val (full, folderDepth) = pair
        TreeRow(
            name = full.name,
            icon = "folder",
            depth = folderDepth,
            loose = null,
            count = index.countsByFolder[full.id],
            selected = depthLeaf && state.folder == full.id,
            onLongClick = if (modifyFolder) {
                { perform(full) }
            } else {
                // A null handler leaves the row with no long-press action when folders may not be
                // changed.
                null
            },
            onClick = { select(full, state.place) },
        )
    }
    // The unfiled entry comes after all folder rows and uses the same blank-filter test as the top
    // entries.
    if (state.folderQuery.isBlank()) {
        listScope.item(key = "unfiled") {
            TreeRow(
                name = t(L.Loose),
                icon = "inbox",
                depth = 0,
                loose = null,
                count = index.unfiled,
                selected = depthLeaf && state.place == LibraryPlace.Unfiled,
                onClick = { select(null, LibraryPlace.Unfiled) },
            )
        }
    }
}

/**
 * A null current while inFlows is true highlights the all-flows row. That row calls pick with
 * null, while a long press on a flow calls actions with its id.
 */
@Composable
fun FlowsDrawerZone(
    flows: List<Pair<FlowRecord, Int>>,
    pinned: Set<String>,
    current: String?,
    inFlows: Boolean,
    actions: (String?) -> Unit,
    pick: (String?) -> Unit,
) {
    // Colors come from the composition local, so they follow the palette provided higher in the
    // tree.
    val colors = LocalNotesPalette.current
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The count here is the number of flows, while each flow row shows its own listing count.
        TreeRow(
            name = stringResource(R.string.shell_all_flows),
            icon = "grid_view",
            depth = 0,
            loose = null,
            count = flows.size,
            selected = inFlows && current == null,
            onClick = { pick(null) },
        )
        // The sort below is stable, and false sorts before true, so ids A, B, C with only C pinned
        // appear as C, A, B.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = colors.edge,
        )
        // Pinned flows first, original order kept otherwise
        flows.sortedBy { pair -> pair.first.id !in pinned }.forEach { (flow, listing) ->
            TreeRow(
                name = flow.name,
                icon = "view_kanban",
                depth = 0,
                loose = null,
                count = listing,
                trailing = if (flow.id in pinned) {
                    { Symbol(name = "push_pin", size = 16, color = colors.ter) }
                } else {
                    // Only pinned flows get the trailing pin symbol.
                    null
                },
                selected = inFlows && current == flow.id,
                onClick = { pick(flow.id) },
                onLongClick = { actions(flow.id) },
            )
        }
    }
}
