/*
 * Builds the body of the shell's side drawer by choosing one of four views from an integer
 * section, and ties every drawer item back to the matching tab: 0 is library, 1 is tasks, 2 is
 * flows and 3 is graph. The library and tasks views read their lists straight from the shared
 * AppViewModel. The flows and graph views each get their own account-keyed ViewModel and start
 * loading through a LaunchedEffect. Items are shown as open or selected only while selectedTab
 * equals that section's tab.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.graph.GraphSources
import com.alrerix.android.graph.GraphViewModel
import com.alrerix.android.net.Folder
import com.alrerix.android.net.NotesRepository
import org.json.JSONObject

// Drawer content for one section (library, tasks, flows or graph); each callback
// also switches to the tab that belongs to its section.
@Composable
private fun ColumnScope.ShellDrawerHostContent(
    model: AppViewModel,
    state: LibraryState,
    onTab: (Int) -> Unit,
    selectedTab: Int,
    tasksState: TasksState,
    section: Int,
) {
    // Any section other than 0, 1 or 2 falls through to the graph branch, so 3 and -1 both show
    // the graph.
    when (section) {
        // Library
        0 -> {
            val lib = LibraryModel(model.notes.toList(), model.folders.toList())
            // The keys are the two lists rather than lib, because lib is rebuilt on every
            // recomposition; remember compares keys by equals, so lists with the same contents
            // keep the same index.
            val index = remember(lib.notes, lib.folders) { LibraryIndex(lib) }
            // Remembering the callback on state and onTab hands FolderTreeContent the same lambda
            // across recompositions until one of them changes.
            val onPlace = remember(state, onTab) {
                { kind: String?, filter: LibraryPlace ->
                    state.go(kind, filter)
                    onTab(0)
                }
            }
            val onAction = remember(state, lib, onTab) {
                {
                    openLibraryAction(state, onTab, lib)
                }
            }
            FolderTreeContent(
                lib = lib,
                state = state,
                index = index,
                onPlace = onPlace,
                onAction = onAction,
                drawerOpen = selectedTab == 0,
                modifier = Modifier.weight(1f),
                onFolder = remember(state, onTab) {
                    { folder: Folder ->
                        state.actions(if (folder.vault) LibrarySheet.Vault else LibrarySheet.Folder, folder.id)
                        onTab(0)
                    }
                },
            )
        }
        // Tasks
        1 -> {
            // A Unit key runs libraryEffect once each time the tasks view enters composition, and
            // the effect is cancelled when the view leaves.
            LaunchedEffect(Unit) { libraryEffect(model) }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 12.dp),
            ) {
                // The remembered onTask lambda ignores every TaskAction, so tapping a task row
                // here does nothing, and only onStats switches to tab 1.
                ProjectRows(
                    tasks = model.tasks.toList(),
                    projects = model.taskProjects.toList(),
                    taskState = tasksState,
                    onTask = remember { { _: TaskAction -> } },
                    inspector = false,
                    linkTasks = true,
                    drawerOpen = selectedTab == 1,
                    onStats = remember(onTab) { { onTab(1) } },
                )
            }
        }
        // Flows
        2 -> {
            // Own instance, keyed by account so another account never sees these flows.
            val accountKey = NotesRepository.account(LocalContext.current)?.key().orEmpty()
            // The account key becomes part of the ViewModel key, so each account gets its own
            // FlowsViewModel in the same store.
            val flowsModel = viewModel<FlowsViewModel>(key = "flows-$accountKey")
            // Keyed on accountKey, so loading starts again when the account changes.
            LaunchedEffect(accountKey) { flowsEffect(flowsModel) }
            val fm = flowsModel.model
            // The pins JSON is parsed again only when its raw string changes; a missing entry
            // falls back to "{}", so every flow reads as unpinned.
            val prefs = remember(fm.preferences["pins"]) {
                JSONObject(fm.preferences["pins"] ?: "{}")
            }
            // Each flow is paired with its card count, so a flow with 3 cards becomes (flow, 3).
            val flows = fm.flows.map { flow ->
                flow to fm.flowCards(flow).size
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Pins are kept only for flows in this list whose entry is true; an entry for an
                // unlisted flow is dropped.
                FlowsDrawerZone(
                    flows = flows,
                    pins = flows.map { it.first.id }.filter { prefs.optBoolean(it) }.toSet(),
                    selectedFlowId = model.openFlowId,
                    drawerOpen = selectedTab == 2,
                    onAction = remember(onTab, model) {
                        { id: String ->
                            model.requestedFlowActions = id
                            // The request is stored on the shared AppViewModel before the tab
                            // switch, and a null id is stored as an empty string.
                            onTab(2)
                        }
                    },
                    onFlowId = remember(onTab, model) {
                        { id: String? ->
                            model.requestedFlowId = id.orEmpty()
                            onTab(2)
                        }
                    },
                )
            }
        }
        // Graph
        else -> {
            // The graph ViewModel is keyed by tasksAccountKey, unlike the flows ViewModel, which
            // uses the repository account.
            val graphModel = viewModel<GraphViewModel>(key = "graph-${model.tasksAccountKey}")
            LaunchedEffect(Unit) { graphEffect(graphModel) }
            val data = graphModel.state.data
            // The per-source counts are computed again only when data changes, mapping each source
            // row to its count.
            val sources = remember(data) {
                GraphSources.rows(data).associateWith { GraphSources.count(data, it) }
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                GraphDrawerZone(
                    sources = sources,
                    selected = if (selectedTab == 3) graphModel.state.query.source else null,
                    data = data,
                    onSource = remember(graphModel, onTab) {
                        { source: String ->
                            graphModel.query(graphModel.state.query.copy(source = source))
                            // Copying the query replaces only the source, so every other query
                            // field is kept.
                            onTab(3)
                        }
                    },
                )
            }
        }
    }
}
