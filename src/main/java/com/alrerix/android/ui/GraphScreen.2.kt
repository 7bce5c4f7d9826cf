/*
 * Shows the graph for the current account and connects its controls to a graph view model, while a
 * flows view model supplies card data. Both models are keyed by the account, so switching accounts
 * gives fresh instances that are started again. Changes in notes, tasks or flows are debounced
 * into a graph refresh, and module visibility is copied into the active query. User actions are
 * bundled into GraphActions, where note nodes go to the app view model and every other kind goes
 * to the graph model, and GraphFaces renders the result.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphExportColors
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphTypeFilter
import com.alrerix.android.graph.GraphViewModel
import com.alrerix.android.net.UsageEvents
import kotlinx.coroutines.delay

@Composable
fun GraphScreen(vm: AppViewModel, navigate: (Int) -> Unit) {
    // Putting the account key into the view model key gives each account its own stored instance,
    // so one account's graph is not reused for another.
    val graphModel: GraphViewModel = viewModel(key = "graph-${vm.tasksAccountKey}")
    val flowsModel: FlowsViewModel = viewModel(key = "flows-${vm.tasksAccountKey}")
    // Runs again whenever the account key changes, which starts the newly keyed models.
    LaunchedEffect(vm.tasksAccountKey) {
        graphModel.start()
        flowsModel.start()
    }
    LaunchedEffect(Unit) { UsageEvents.graphOpened() }
    // Firma de los datos que alimentan el grafo: notas (cantidad y secuencia máxima),
    // tareas y flujos.
    val dataSignature = Triple(
        vm.notes.size to vm.notes.maxOfOrNull { it.sequence },
        vm.tasks.size to vm.tasks.hashCode(),
        flowsModel.model.rows.size to flowsModel.model.pending,
    )
    // La primera ejecución (al entrar en la composición) no refresca; los cambios
    // posteriores refrescan el grafo tras 1,5 s.
    var firstSync by remember { mutableStateOf(true) }
    // A new signature cancels the effect that is still waiting, so bursts collapse into one
    // refresh: changes at 0 s and 1 s give a single refresh at 2.5 s. firstSync lives in remember,
    // so it resets only when the screen leaves composition.
    LaunchedEffect(dataSignature) {
        if (firstSync) {
            firstSync = false
            return@LaunchedEffect
        }
        delay(1_500)
        graphModel.refresh()
    }
    // Al ocultar un módulo, el filtro de tipo que apuntaba a él vuelve a Todos.
    val tasksVisible = AppSettings.moduleVisible(1)
    val flowsVisible = AppSettings.moduleVisible(2)
    LaunchedEffect(tasksVisible, flowsVisible) {
        val active = graphModel.state.query
        // Sends a query only when visibility and query disagree. Hiding tasks while the type is
        // Tasks gives type All with tasks false; hiding flows while the type is Tasks keeps Tasks.
        if (active.tasks != tasksVisible || active.flows != flowsVisible) {
            val type = when {
                !tasksVisible && active.type == GraphTypeFilter.Tasks -> null
                !flowsVisible && active.type == GraphTypeFilter.Cards -> null
                else -> active.type
            }
            graphModel.query(active.copy(type = type ?: GraphTypeFilter.All, tasks = tasksVisible, flows = flowsVisible))
        }
    }

    val context = LocalContext.current
    val linkCopied = tr("Enlace copiado", "Link copied")
    val copyFailed = tr("No pudimos copiar el enlace.", "We could not copy the link.")
    // The localized messages are resolved during composition and captured, so the lambda can pass
    // them to copyReference later.
    val copyReference = { label: String, markdown: String ->
        graphModel.copyReference(
            context,
            label,
            markdown,
            linkCopied,
            copyFailed,
        )
    }
    val palette = LocalNotesPalette.current
    // Palette colors are turned into ARGB ints, and associateWith over GraphKind.entries gives
    // every kind an entry in the kinds map.
    val exportColors = GraphExportColors(
        canvas = palette.canvas.toArgb(),
        edge = palette.edge2.toArgb(),
        ember = palette.primary.toArgb(),
        text = palette.text.toArgb(),
        kinds = GraphKind.entries.associateWith {
            graphColor(it, palette).toArgb()
        },
        white = BrandInk.white.toArgb(),
        tagFill = { slug -> graphTagInk(slug, palette).fill.toArgb() },
        tagName = { slug -> graphTagInk(slug, palette).name.toArgb() },
    )
    // Note nodes open through the app view model and then switch to the same destination that new
    // notes use.
    val actions = GraphActions(
        onQuery = graphModel::query,
        onTogglePin = graphModel::togglePin,
        onReheat = graphModel::reheat,
        onRefresh = graphModel::refresh,
        onDrag = graphModel::drag,
        onOpenNode = { node ->
            if (node.kind == GraphKind.Note) {
                vm.openRecent(node.id)
                navigate(0)
            } else {
                graphModel.openNode(node)
            }
        },
        onLinkNode = { node ->
            copyReference(node.title, graphLinkMarkdown(node))
        },
        onSetConfig = graphModel::setConfig,
        onRefreshViews = graphModel::refreshViews,
        onApplyView = graphModel::applyView,
        onSaveView = graphModel::saveView,
        onRenameView = graphModel::renameView,
        onDeleteView = graphModel::deleteView,
        onExport = { format -> graphModel.export(format, exportColors) },
        onExportContext = graphModel::exportContext,
        onClearContext = graphModel::cancelContext,
        onRulesTag = graphModel::tag,
        onRulesNode = { source, label ->
            copyReference(label, graphReferenceMarkdown(label, "graph-source", source))
        },
        onHideGuide = graphModel::guideSeen,
        recentNoteIds = vm::recentNoteIds,
        onNewNote = {
            navigate(0)
            vm.newNote()
        },
    )
    val touchExploration = rememberTouchExploration(context)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        GraphFaces(graphModel, actions, touchExploration)
    }
}
