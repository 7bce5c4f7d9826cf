/*
 * Builds the shell's navigation drawer: a scrollable list of graph sources that reports the picked
 * key, and a host that connects view model, library and task state to the drawer content. Opening
 * the drawer refreshes usage figures.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.graph.GraphData

// Lists the graph sources with their counts; picking a row reports its source key.
@Composable
fun GraphDrawerZone(
    counts: Map<String, Int>,
    current: String?,
    data: GraphData = GraphData.Empty,
    pick: (String) -> Unit,
) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 12.dp)) {
        // Rows follow the map's iteration order, and only the row equal to current is highlighted,
        // so a null current highlights none.
        for ((source, count) in counts) {
            TreeRow(
                graphSourceLabel(source, data),
                graphSourceIcon(source),
                0,
                null,
                count,
                current == source,
            ) { pick(source) }
        }
    }
}

@Composable
fun ShellDrawerHost(
    vm: AppViewModel,
    drawer: ShellDrawerState,
    current: Int,
    library: LibraryState,
    tasks: TasksState,
    navigate: (Int) -> Unit,
    footer: ShellDrawerFooter,
) {
    // Navigates first, then closes the drawer, so content rows need no separate close call.
    val onNavigate = { index: Int ->
        navigate(index)
        drawer.close()
    }
    // Refresh usage figures whenever the drawer opens.
    LaunchedEffect(drawer.open) {
        // The effect reruns on every change of drawer.open, closing included, so this check limits
        // refreshes to openings.
        if (drawer.open) {
            vm.refreshUsage()
        }
    }
    ShellDrawer(drawer, navigate, footer) {
        // The receiver scope of the trailing lambda is passed on as this.
        ShellDrawerHostContent(vm, library, onNavigate, current, tasks, this)
    }
}
