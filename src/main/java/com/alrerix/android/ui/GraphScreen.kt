/*
 * Helpers for the graph screen that turn node kinds and tag colors into palette inks, draw a tag's
 * rhombus mark on a Compose canvas, build markdown links that point to graph nodes, and format
 * counts. Each function stands alone and shares no state.
 */
package com.alrerix.android.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Paint
import android.util.Log
import android.view.accessibility.AccessibilityManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.alrerix.android.R
import com.alrerix.android.flows.FlowsViewModel
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphConfig
import com.alrerix.android.graph.GraphEdgeKind
import com.alrerix.android.graph.GraphExportColors
import com.alrerix.android.graph.GraphFailure
import com.alrerix.android.graph.GraphInk
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphLabelBox
import com.alrerix.android.graph.GraphLabelPlacer
import com.alrerix.android.graph.GraphLayer
import com.alrerix.android.graph.GraphLegibility
import com.alrerix.android.graph.GraphNode
import com.alrerix.android.graph.GraphPaths
import com.alrerix.android.graph.GraphPositions
import com.alrerix.android.graph.GraphQuery
import com.alrerix.android.graph.GraphRelationFilter
import com.alrerix.android.graph.GraphSearch
import com.alrerix.android.graph.GraphSources
import com.alrerix.android.graph.GraphTypeFilter
import com.alrerix.android.graph.GraphView
import com.alrerix.android.graph.GraphViewFormat
import com.alrerix.android.graph.GraphViewModel
import com.alrerix.android.graph.graphNodeRadius
import com.alrerix.android.graph.graphTextRadius
import com.alrerix.android.net.UsageEvents
import java.text.NumberFormat
import kotlin.collections.emptyList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

private const val DIM = 0.18f
private const val FADE_MS = 200f

private const val STEP_MS = 30f

// Icons drawn as Material Symbols font codepoints instead of through Symbol.
// Icon-font code points keyed by glyph name.
private val GraphGlyphs = mapOf(
    "drag_pan" to 0xF71E,
    "pinch_zoom_in" to 0xF1FA,
    "pan_tool" to 0xE925,
    "route" to 0xEACD,
)

fun graphColor(kind: GraphKind, p: NotesPalette): Color = when (kind) {
    GraphKind.Note -> p.primary
    GraphKind.Task -> p.ok
    GraphKind.Card -> p.flowProposal
    GraphKind.Transcription -> p.accent2
    GraphKind.Folder -> p.accent3
    GraphKind.Tag -> p.edge2
}

/**
 * The stored color of a tag: a "#RRGGBB" value or a color name the platform knows. A tag without
 * a color, or with one the platform cannot read, takes the brand's primary accent.
 */
fun graphTagColor(color: String?): Color =
    color?.let { runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull() }
        ?: BrandInk.gradient[1]

fun graphTagInk(color: String?, p: NotesPalette): GraphTagInk {
    val fill = GraphInk.tagFill(
        graphTagColor(color).toArgb(),
        p.dark,
        BrandInk.white.toArgb(),
    )
    // The label ink is chosen against the resolved fill, so tagFill has to run first.
    val label = GraphInk.tagName(fill, p.text.toArgb(), p.canvas.toArgb())
    return GraphTagInk(Color(fill), Color(label))
}

/** A rotated rounded rhombus, the tag's identity mark. */
fun DrawScope.graphTagRhombus(
    color: Color,
    center: Offset,
    radius: Float,
    alpha: Float,
    style: DrawStyle = Fill,
    pad: Float = 0f,
) {
    // The square's half side is radius/√2, so after the 45° turn its corners sit at radius from
    // the center. For example, radius 10 gives half ≈ 7.07, and pad then widens it.
    val half = radius / sqrt(2f) + pad
    val t = drawContext
    val previousSize = t.size
    // The rotation applies to the whole canvas. The finally block restores the canvas and the
    // size, so later draws are not rotated, even if drawing throws.
    t.canvas.save()
    try {
        t.transform.rotate(degrees = 45f, pivot = center)
        drawRoundRect(
            color = color,
            topLeft = Offset(center.x - half, center.y - half),
            size = Size(half * 2, half * 2),
            cornerRadius = CornerRadius(half * 2 * GraphLegibility.TAG_CORNER),
            style = style,
            alpha = alpha,
        )
    } finally {
        t.canvas.restore()
        t.size = previousSize
    }
}

fun graphLinkMarkdown(node: GraphNode): String = graphReferenceMarkdown(
    label = node.title,
    kind = node.reference.orEmpty(),
    id = node.rawId,
)

fun graphReferenceMarkdown(label: String, kind: String, id: String): String {
    // Backslashes are escaped before brackets so that the added escapes are not doubled. For
    // example, "a[b]" becomes "a\[b\]". Line breaks become spaces, which keeps the link on one
    // line.
    val safeLabel = label
        .replace(Regex("[\r\n]+"), " ")
        .replace("\\", "\\\\")
        .replace("[", "\\[")
        .replace("]", "\\]")
    // Only the id is encoded. The kind goes into the path as given.
    val safeId = GraphViewFormat.encodeComponent(id)
    return "[$safeLabel](alrerix://ref/v1/$kind/$safeId)"
}

/**
 * The output uses the default locale's grouping, so 1234 shows as "1,234" in a US locale.
 */
fun graphCount(value: Int): String = NumberFormat.getIntegerInstance().format(value)

/*
 * Shows the graph for the current account and connects its controls to a graph view model, while a
 * flows view model supplies card data. Both models are keyed by the account, so switching accounts
 * gives fresh instances that are started again. Changes in notes, tasks or flows are debounced
 * into a graph refresh, and module visibility is copied into the active query. User actions are
 * bundled into GraphActions, where note nodes go to the app view model and every other kind goes
 * to the graph model, and GraphFaces renders the result.
 */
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
        val graphState = graphModel.state
        var notice = linkCopied
        try {
            // Any exception from getting or using the clipboard is logged, and the notice
            // switches to the failure text. The notice goes to the state read before the
            // attempt.
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText(label, markdown))
        } catch (e: Exception) {
            Log.w("AlrerixGraph", "Copy link failed", e)
            notice = copyFailed
        }
        graphState.notice = notice
    }
    val palette = LocalNotesPalette.current
    // Palette colors are turned into ARGB ints, and associateWith over GraphKind.entries gives
    // every kind an entry in the kinds map.
    val exportColors = GraphExportColors(
        background = palette.canvas.toArgb(),
        edge = palette.edge2.toArgb(),
        primary = palette.primary.toArgb(),
        text = palette.text.toArgb(),
        kinds = GraphKind.entries.associateWith {
            graphColor(it, palette).toArgb()
        },
        ring = BrandInk.white.toArgb(),
        tagFill = { slug -> graphTagInk(slug, palette).fill.toArgb() },
        tagName = { slug -> graphTagInk(slug, palette).name.toArgb() },
    )
    // Note nodes open through the app view model and then switch to the same destination that new
    // notes use.
    val actions = GraphActions(
        query = graphModel::query,
        pin = graphModel::togglePin,
        reheat = graphModel::reheat,
        retry = graphModel::refresh,
        drag = graphModel::drag,
        open = { node ->
            openGraphNode(vm, graphModel.state, node, navigate)
        },
        copyLink = { node ->
            copyReference(node.title, graphLinkMarkdown(node))
        },
        config = graphModel::setConfig,
        refreshViews = graphModel::refreshViews,
        applyView = graphModel::applyView,
        saveView = graphModel::saveView,
        renameView = graphModel::renameView,
        deleteView = graphModel::deleteView,
        export = { format -> graphModel.export(format, exportColors) },
        exportContext = graphModel::exportContext,
        cancelContext = graphModel::cancelContext,
        tag = graphModel::tag,
        copySource = { source, label ->
            copyReference(label, graphReferenceMarkdown(label, "graph-source", source))
        },
        guideSeen = graphModel::guideSeen,
        recentNotes = vm::recentNoteIds,
        newNote = {
            navigate(0)
            vm.newNote()
        },
    )
    val touchExploration = rememberTouchExploration(context)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        GraphFaces(graphModel, actions, touchExploration)
    }
}

/*
 * Picks a framed or full-screen surface by the available width. Compact mode follows the live
 * touch-exploration state and shows the list hint.
 */
@Composable
private fun BoxWithConstraintsScope.GraphFaces(
    model: GraphViewModel,
    actions: GraphActions,
    touchExploration: Boolean,
) {
    // At 840dp or wider, for example a 900dp tablet, the surface is drawn in its tablet form.
    GraphSurface(model.state, actions, tablet = maxWidth >= 840.dp, listHint = touchExploration)
}

@Composable
fun rememberTouchExploration(context: Context): Boolean {
    val manager = remember { context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager }
    // Seeds from the current setting; the listener below keeps it current afterwards.
    var enabled by remember { mutableStateOf(manager?.isTouchExplorationEnabled == true) }
    DisposableEffect(manager) {
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled = it }
        manager?.addTouchExplorationStateChangeListener(listener)
        // Unregistering on dispose stops the listener from writing to state that has left
        // composition.
        onDispose { manager?.removeTouchExplorationStateChangeListener(listener) }
    }
    return enabled
}

fun openGraphNode(
    vm: AppViewModel,
    state: GraphState,
    node: GraphNode,
    navigate: (Int) -> Unit,
) {
    // Kind checks come before reference checks, so a Note whose reference is "flow" still opens
    // the library at index 0.
    if (node.kind == GraphKind.Note || node.kind == GraphKind.Transcription) {
        navigate(0)
        vm.openLibraryLink(node.rawId)
        return
    }
    if (node.kind == GraphKind.Task) {
        vm.openTaskLink(node.rawId)
        navigate(1)
        return
    }
    if (node.kind == GraphKind.Card) {
        vm.requestedCardId = node.rawId
        navigate(2)
        return
    }
    // A node opens as a folder if its reference says so, or if it is a Folder kind from a vault
    // source.
    if (node.reference == "folder" || (node.kind == GraphKind.Folder && GraphSources.isVault(node.source))) {
        navigate(0)
        vm.openLibraryLink(node.rawId, "folder")
        return
    }
    if (node.reference == "task-project") {
        vm.requestedTaskProject = node.rawId
        navigate(1)
        return
    }
    if (node.reference == "flow") {
        vm.requestedFlowId = node.rawId
        navigate(2)
        return
    }
    // Tags have no destination, so they only clear the selection. Any other unmatched node does
    // nothing.
    if (node.kind == GraphKind.Tag) {
        state.select(null)
    }
}

/*
 * Builds the graph screen header from GraphState. The subtitle takes the first case that applies:
 * a focused node, then a view with hidden nodes, then the full counts. The header buttons change
 * fields on the state directly and call an action only to load saved views.
 */
// Header of the graph screen: a subtitle that summarises the focus or the visible nodes,
// plus the search, saved-views and settings actions.
@Composable
private fun GraphHeader(
    state: GraphState,
    actions: GraphActions,
    tablet: Boolean,
) {
    val view = state.view
    // Synthetic nodes are left out, so only real nodes count toward the shown total.
    val activeShown =
        view.nodes.count { node -> !node.synthetic }
    val selectedNode = state.data.node(state.selected)
    val subtitle =
        when {
            selectedNode != null -> {
                // The neighborhood includes the focused node itself.
                val neighbors = state.neighborhood(selectedNode.id).size - 1
                tr(
                    "Enfoque · {0} · {1}",
                    "Focus · {0} · {1}",
                    selectedNode.title,
                    if (neighbors == 1) {
                        tr("{0} vecino", "{0} neighbor", graphCount(neighbors))
                    } else {
                        tr("{0} vecinos", "{0} neighbors", graphCount(neighbors))
                    },
                )
            }
            // A focused node takes priority, so this text shows only when nothing is selected.
            // With 40 hidden and 60 real nodes shown, it reads "60 of 100 nodes".
            view.hidden > 0 ->
                tr(
                    "{1} de {0} nodos · busca el resto",
                    "{1} of {0} nodes · search for the rest",
                    graphCount(view.hidden + activeShown),
                    graphCount(activeShown),
                )
            else ->
                tr(
                    "{1} nodos · {0} relaciones",
                    "{1} nodes · {0} relations",
                    graphCount(view.totalEdges),
                    graphCount(view.total),
                )
        }
    ModuleHeader(
        title = t(L.Graph),
        subtitle = subtitle,
        module = L.Graph,
        trailing = {
            // The search action only sits in the header on tablets.
            if (tablet) {
                TouchIcon("search", tr("Buscar en el grafo", "Search the graph")) {
                    state.searching = true
                }
            }
            TouchIcon("bookmarks", tr("Vistas guardadas", "Saved views")) {
                state.sheet = GraphSheet.Views
                // Fetch the saved views only if they haven't been loaded yet.
                if (!state.views.loaded) actions.refreshViews()
            }
            TouchIcon("tune", tr("Configurar el grafo", "Graph settings")) {
                state.sheet = GraphSheet.Config
            }
        },
        extraRows = if (selectedNode == null && view.hidden > 0) 2 else 1,
    )
}

/*
 * Renders the graph screen's filter bar: a horizontally scrollable row with a type selector, a
 * relation selector and removable chips for an active tag or isolated node. It reads the current
 * query from GraphState. Every change goes through actions.query with a copy of that query that
 * alters one field, so the bar keeps no state of its own beyond its scroll position.
 */
@Composable
private fun GraphFilters(
    state: GraphState,
    actions: GraphActions,
) {
    val p = LocalNotesPalette.current
    val q = state.query
    // Task and card filters are only offered when the query includes them
    val typeOptions = listOf(
        GraphTypeFilter.All to tr("Todo", "All"),
        GraphTypeFilter.Notes to tr("Notas", "Notes"),
        GraphTypeFilter.Tasks to tr("Tareas", "Tasks"),
        GraphTypeFilter.Cards to tr("Tarjetas", "Cards"),
        GraphTypeFilter.Transcriptions to tr("Transcripciones", "Transcriptions"),
        GraphTypeFilter.Folders to tr("Carpetas", "Folders"),
    ).filterNot {
        (!q.tasks && it.first == GraphTypeFilter.Tasks) ||
            (!q.flows && it.first == GraphTypeFilter.Cards)
    }
    val relationOptions = listOf(
        GraphRelationFilter.All to tr("Todas las relaciones", "All relations"),
        GraphRelationFilter.Links to tr("Enlaces", "Links"),
        GraphRelationFilter.Content to tr("Contenido", "Content"),
    )
    // Horizontal scrolling lets the selectors and chips overflow the screen width instead of
    // wrapping, and the minimum height keeps the bar from shrinking.
    Row(
        Modifier.heightIn(min = 52.dp)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // If the current type was dropped by the filtering above, for example Tasks while q.tasks
        // is false, indexOfFirst gives -1 and coerceAtLeast shows index 0, the All entry, without
        // changing the query until a choice is made.
        GraphSelect(
            name = tr("Tipo", "Type"),
            options = typeOptions.map { it.second },
            selected = typeOptions.indexOfFirst { it.first == q.type }.coerceAtLeast(0),
            active = q.type != GraphTypeFilter.All,
        ) { actions.query(q.copy(type = typeOptions[it].first)) }
        // The callback index maps back into relationOptions, so this list's order defines both the
        // labels shown and the values sent.
        GraphSelect(
            name = tr("Relación", "Relation"),
            options = relationOptions.map { it.second },
            selected = relationOptions.indexOfFirst { it.first == q.relation },
            active = q.relation != GraphRelationFilter.All,
        ) { actions.query(q.copy(relation = relationOptions[it].first)) }

        // The tag and isolate chips appear only when the stored ids resolve to nodes in the
        // current graph data.
        val tag = state.data.node(q.tag)
        val isolated = state.data.node(q.isolate)
        // The divider uses the palette's edge color and is drawn only when at least one chip
        // follows it.
        if (tag != null || isolated != null) Box(Modifier.size(1.dp, 20.dp).background(p.edge))
        tag?.let {
            // Clicking clears only the tag and keeps every other query field.
            LibraryChip(
                text = "#${it.title}",
                active = true,
                iconOnly = true,
                maxLength = 48,
                height = 36,
                onClick = { actions.query(q.copy(tag = null)) },
            )
        }
        isolated?.let {
            LibraryChip(
                text = tr("Aislado: {0}", "Isolated: {0}", it.title),
                active = true,
                iconOnly = true,
                maxLength = 48,
                height = 36,
                onClick = { actions.query(q.copy(isolate = null)) },
            )
        }
    }
}

/*
 * Renders a pill-shaped dropdown selector that shows the current option with an expand icon and
 * opens a menu of every option when tapped. Whether the menu is open is local state. The selected
 * index belongs to the caller: choosing an item closes the menu and reports its index through
 * onSelect. The active flag only switches colors, and accessibility semantics merge the selector
 * into one dropdown-list node.
 */
/**
 * Never stores the chosen index itself, so the shown value changes only when the caller recomposes
 * with a new selected.
 */
@Composable
private fun GraphSelect(
    name: String,
    options: List<String>,
    selected: Int,
    active: Boolean,
    onSelect: (Int) -> Unit,
) {
    val p = LocalNotesPalette.current
    // Remembered across recompositions; false keeps the menu hidden until the box is clicked.
    var open by remember { mutableStateOf(false) }
    // selected must be a valid index into options; an empty list or an out-of-range index throws
    // here.
    val value = options[selected]
    // The label and the chevron share this color, so both follow the active state together.
    val textColor = if (active) p.primary else p.sec
    // The outer box keeps a 48dp minimum touch target, while the visible pill inside is only 36dp
    // tall.
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clickable(
                onClickLabel = tr("Cambiar {0}", "Change {0}", name.lowercase()),
                onClick = { open = true },
            )
            .semantics(mergeDescendants = true) {
                role = Role.DropdownList
                // Together with mergeDescendants, the text and icon are read as one node, so a
                // name "Range" with value "Week" is announced as "Range, Week".
                contentDescription = "$name, $value"
            },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier
                .height(36.dp)
                .clip(Radius.pill)
                .background(if (active) p.tint else p.raised)
                .border(
                    1.dp,
                    if (active) p.primary.copy(alpha = 0.3f) else p.edge,
                    Radius.pill,
                )
                .padding(start = 12.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            NText(value, 13, textColor, weight = FontWeight.Medium, maxLines = 1)
            Symbol("expand_more", 17, textColor)
        }
        // Anchored inside the box so the menu opens at the selector
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            containerColor = p.raised,
        ) {
            // The menu reports an index rather than the option text, so duplicate option strings
            // can still be told apart.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = {
                        NText(
                            option,
                            14,
                            if (index == selected) p.primary else p.text,
                            weight = if (index == selected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                        )
                    },
                    onClick = {
                        open = false
                        onSelect(index)
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    trailingIcon = if (index == selected) {
                        { Symbol("check", 18, p.primary) }
                    } else {
                        // Only the selected row gets a check icon; the other rows pass null and
                        // draw no trailing icon.
                        null
                    },
                )
            }
        }
    }
}

// Focus bar of the graph screen: a "whole graph" return control and the hop-count selector.
@Composable
private fun GraphFocusBar(state: GraphState, leave: () -> Unit) {
    // The palette supplies the raised fill, edge border and secondary text colours used by the
    // back pill below.
    val c = LocalNotesPalette.current
    // The selector grows with the font scale, but never shrinks below its base width
    val textScale = LocalDensity.current.fontScale.coerceAtLeast(1f)
    // SpaceBetween pins the back control to the start and the selector to the end; when both no
    // longer fit on one line, for example at large font scales, FlowRow wraps the selector onto
    // the next line instead of overlapping them.
    FlowRow(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        // The clickable Box, at least 48dp tall, gives a larger touch target than the 36dp pill it
        // holds, and onClickLabel gives accessibility services a name for the action.
        Box(
            Modifier.heightIn(min = 48.dp).clickable(
                onClickLabel = tr("Volver a todo el grafo", "Back to the whole graph"),
                onClick = leave,
            ),
            contentAlignment = Alignment.Center,
        ) {
            // Clipping before background and border keeps both the fill and the outline inside the
            // pill shape.
            Row(
                Modifier.height(36.dp).clip(Radius.pill).background(c.raised)
                    .border(1.dp, c.edge, Radius.pill).padding(start = 8.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("arrow_back", 18, c.sec)
                NText(tr("Todo el grafo", "Whole graph"), 13, c.sec, weight = FontWeight.Medium, maxLines = 1)
            }
        }
        // Hop counts are one-based and segment indices zero-based, so hops 1 selects index 0 and
        // tapping index 1 stores hops 2; at fontScale 1.3 the width becomes 168 × 1.3 = 218.4dp.
        SegmentedControl(listOf(tr("1 salto", "1 hop"), tr("2 saltos", "2 hops")), state.hops - 1,
            { state.hops = it + 1 }, Modifier.width(168.dp * textScale),
            height = 40, fontSize = 13, minTouchHeight = 48, compact = true)
    }
}

/*
 * Renders the note graph onto a single Canvas and turns its touch gestures and accessibility
 * actions into changes on GraphState and GraphActions. Each recomposition derives, through keyed
 * remember blocks, the highlight sets, the route trace, the neighbourhood, node radii, tag inks
 * and labels, and per-class edge geometry, so that unchanged inputs reuse the earlier results.
 * Gesture callbacks read the view, slot table, hit grid, positions and actions through
 * updated-state holders, so a touch after recomposition sees the current graph. Everything is
 * finally passed to drawCanvas, which paints inside the Canvas draw scope.
 */
// Draws the graph and wires its hit-testing, gestures and accessibility actions.
@Composable
private fun GraphCanvas(
    state: GraphState,
    actions: GraphActions,
    density: Float,
    motion: GraphCameraMotion,
    reduced: Boolean,
    onTouch: () -> Unit,
) {
    val palette = localNotesPalette.current
    val view = state.view
    val positions = state.positions
    // Caches up to 256 text layouts, so node labels that repeat between frames are not measured
    // again.
    val measurer = androidx.compose.ui.text.rememberTextMeasurer(cacheSize = 256)
    val labelStyle = TextStyle(color = palette.text, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = skinSans, textAlign = TextAlign.Center)
    val labelStrong = labelStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold)
    // The edge width is scaled to pixels, so a density of 2.75 gives an 8.25 px stroke.
    val edgeStroke = androidx.compose.ui.graphics.drawscope.Stroke(width = 3f * density, join = androidx.compose.ui.graphics.StrokeJoin.Round)
    val veil = palette.canvas.copy(alpha = 0.9f)
    val reach = BrandInk.white.copy(alpha = 0.85f)
    val hairline = androidx.compose.runtime.remember { Stroke(width = 0.9782609f) }
    // Ids of the current search hits; this may be null, and it is used as the highlight only while
    // a search is active.
    val focusSet: Set<String>? = state.hits.ids
    // Tab 2 traces the first path from the selection to the route target
    val routeTrace = androidx.compose.runtime.remember(state.data, state.selected, state.tab, state.routeTarget) {
        // The route is traced only on tab 2; every other tab yields an empty trace, so no edge
        // gets class 4.
        if (state.tab != 2) {
            emptyList()
        } else {
            state.selected?.let { origin ->
                val target = state.routeTarget ?: GraphPaths.defaultTarget(state.data, origin)?.id
                // Only the first of the found paths is kept, and an empty result leaves the trace
                // empty.
                target?.let { GraphPaths.between(state.data, origin, it) }?.firstOrNull()
            } ?: emptyList()
        }
    }
    val neighborhood = androidx.compose.runtime.remember(state.data, state.selected, state.hops) {
        // The values of this map are compared as hop distances when edges are classed, so an edge
        // joins adjacent rings when the two values differ by one.
        state.selected?.let(state::neighborhood) ?: emptyMap()
    }
    // Position of each neighbourhood node in the neighbourhood's key order
    val slotOf = androidx.compose.runtime.remember(neighborhood) {
        neighborhood.keys.withIndex().associate { (slot, id) -> id to slot }
    }
    // Precedence is route first, then neighbourhood, then search hits; a null result means nothing
    // is dimmed.
    val highlightSet = androidx.compose.runtime.remember(view, neighborhood, routeTrace, focusSet, state.searching) {
        when {
            routeTrace.isNotEmpty() -> routeTrace.map { it.id }.toSet()
            neighborhood.isNotEmpty() -> neighborhood.keys
            state.searching && state.search.isNotBlank() -> focusSet
            else -> null
        }
    }
    // Animated clock, restarted whenever the selection or the hop count changes
    val radius = androidx.compose.runtime.remember { Animatable(0f) }
    // The animation step per neighbour shrinks for large neighbourhoods: 10 nodes give min(30, 60)
    // = 30, and 40 nodes give 15.
    val step = if (neighborhood.size > 1) min(30f, 600f / neighborhood.size) else 30f
    // The effect is keyed only on selection and hops, and it reads the neighbourhood size from the
    // composition in which it launched.
    androidx.compose.runtime.LaunchedEffect(state.selected, state.hops) {
        radius.snapTo(0f)
        if (state.selected == null) return@LaunchedEffect
        // The clock's end value spans every neighbour plus 200; for 40 neighbours that is 15 × 40
        // + 200 = 800. Reduced motion jumps straight to it.
        val reach = step * neighborhood.size + FADE_MS
        if (reduced) radius.snapTo(reach) else radius.animateTo(reach, Motion.graphTimeline(reach.toInt()))
    }
    // Consecutive node pairs of the traced route
    val traceReach = androidx.compose.runtime.remember(routeTrace) { routeTrace.zipWithNext { a, b -> setOf(a.id, b.id) }.toSet() }

    // Index of each view node in the position buffers, -1 when it has no position
    val endpoints = androidx.compose.runtime.remember(view, positions.ids) {
        // positions.index maps an id to its buffer index; this local name hides the neighbourhood
        // slot map declared above.
        val slotOf = positions.index
        IntArray(view.nodes.size) { slot -> slotOf[view.nodes[slot].id] ?: -1 }
    }
    val config = state.query.config
    val sizeMode = config.sizeMode
    val nodeRadii = androidx.compose.runtime.remember(view, sizeMode) {
        // Fixed mode: radius from kind and degree. Text mode: scaled against the heaviest note.
        if (config.sizeMode != "text") {
            FloatArray(view.nodes.size) { slot -> graphNodeRadius(view.nodes[slot].kind, view.degree[slot]) }
        } else {
            // Tags count as 0 toward the heaviest note, and an empty view falls back to 1.
            val heaviest = view.nodes.maxOfOrNull { if (it.kind == GraphKind.Tag) 0L else it.layoutTextSize } ?: 1L
            FloatArray(view.nodes.size) { slot ->
                val node = view.nodes[slot]
                // In text mode every tag gets the same radius of 9, whatever its degree.
                if (node.kind == GraphKind.Tag) 9f else graphTextRadius(node.layoutTextSize, heaviest)
            }
        }
    }
    // Titles use a smaller, normal-weight variant of the label style in the tertiary colour.
    val titleStyle = labelStyle.copy(color = palette.ter, fontSize = 10.sp, fontWeight = FontWeight.Normal)
    val degreeOrder = androidx.compose.runtime.remember(view, slotOf) {
        // The drawing order comes from node degrees, with legibilityRank, which takes the
        // neighbourhood slots, breaking ties.
        GraphLegibility.order(view.degree) { slot -> groupedCount(slotOf, view, slot) }
    }

    val boost = androidx.compose.runtime.remember(view) {
        // The peak degree comes from GraphLegibility.topDegree, which is given a predicate that
        // flags tag nodes, and each node's weight is its degree measured against that peak.
        val peak = GraphLegibility.topDegree(view.degree) { slot -> view.nodes[slot].kind == GraphKind.Tag }
        FloatArray(view.nodes.size) { slot -> GraphLegibility.weight(view.degree[slot], peak) }
    }
    // The ink is computed once per distinct tag colour
    val nodeInk = androidx.compose.runtime.remember(view, palette) {
        val byColor = HashMap<String, GraphTagInk>()
        Array(view.nodes.size) { slot ->
            val node = view.nodes[slot]
            // Non-tag nodes get a null ink; tags that share a colour share one GraphTagInk
            // instance.
            if (node.kind == GraphKind.Tag) byColor.getOrPut(node.color.orEmpty()) { graphTagInk(node.color, palette) } else null
        }
    }
    val displayLabel = androidx.compose.runtime.remember(view) {
        Array(view.nodes.size) { slot ->
            val node = view.nodes[slot]
            // Only tags get a display label here; for other nodes the entry is null.
            if (node.kind == GraphKind.Tag) GraphLegibility.tagLabel(node.title) else null
        }
    }
    // The label wrap width follows the density
    val labelConstraints = Constraints(maxWidth = (GraphLegibility.LABEL_WIDTH * density).roundToInt())

    // Spatial index that maps a touch to a node
    val hitGrid = androidx.compose.runtime.remember(view, positions.ids, state.settled) {
        GraphHitGrid(positions, endpoints, nodeRadii)
    }

    // Drawing class of each edge: 4 traced route, 5 adjacent hops, 0/1 highlighted,
    // 2/3 outside the highlight, 0/1 plain (odd classes are tag edges)
    val edgeClass = androidx.compose.runtime.remember(view, highlightSet, traceReach, neighborhood) {
        IntArray(view.edges.size) { e ->
            val edge = view.edges[e]
            val a = view.nodes[edge.a].id
            val b = view.nodes[edge.b].id
            val ha = neighborhood[a]
            val hb = neighborhood[b]
            // The branch order matters: an edge on the traced route is class 4 even when it also
            // joins adjacent hops, and class 5 applies only when no route is traced.
            when {
                traceReach.any { pair -> a in pair && b in pair } -> 4
                routeTrace.isEmpty() && ha != null && hb != null && abs(ha - hb) == 1 -> 5
                // Edges inside the highlight keep their plain class only when there is no
                // neighbourhood, so with a selection every edge that does not link adjacent hops
                // drops to 2 or 3.
                highlightSet != null && neighborhood.isEmpty() && a in highlightSet && b in highlightSet -> if (edge.kind == GraphEdgeKind.Tag) 1 else 0
                highlightSet != null -> if (edge.kind == GraphEdgeKind.Tag) 3 else 2
                edge.kind == GraphEdgeKind.Tag -> 1
                else -> 0
            }
        }
    }
    // The path objects are allocated once and rewound on every rebuild
    val pathPools = androidx.compose.runtime.remember { Array(6) { androidx.compose.ui.graphics.Path() } }
    // A single stroke Paint is created once for the composition and handed to drawCanvas.
    val edgePaint = androidx.compose.runtime.remember { android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { style = android.graphics.Paint.Style.STROKE } }
    // Classes 1 and 3 are built as paths; the others as flat x1, y1, x2, y2 segment arrays
    val segmentPools = androidx.compose.runtime.remember(view, positions, edgeClass) {
        // Rewinding clears the previous geometry, but the Path objects are reused, so the returned
        // pair always holds these same instances.
        pathPools.forEach { it.rewind() }
        // Counting first sizes each class's segment array exactly
        val perClass = IntArray(6)
        view.edges.forEachIndexed { e, edge ->
            if (endpoints[edge.a] >= 0 && endpoints[edge.b] >= 0) perClass[edgeClass[e]]++
        }
        // Seven class-0 edges give a 28-float array; path classes get empty arrays.
        val segments = Array(6) { cls -> FloatArray(if (cls == 1 || cls == 3) 0 else perClass[cls] * 4) }
        // The write offset for each class advances by 4 floats for every segment it stores.
        val cursor = IntArray(6)
        view.edges.forEachIndexed { index, edge ->
            val fromHandle = endpoints[edge.a]
            val toHandle = endpoints[edge.b]
            if (fromHandle >= 0 && toHandle >= 0) {
                val cls = edgeClass[index]
                if (cls == 1 || cls == 3) {
                    pathPools[cls].moveTo(positions.x[fromHandle], positions.y[fromHandle])
                    pathPools[cls].lineTo(positions.x[toHandle], positions.y[toHandle])
                } else {
                    val out = segments[cls]
                    val o = cursor[cls]
                    out[o] = positions.x[fromHandle]
                    out[o + 1] = positions.y[fromHandle]
                    out[o + 2] = positions.x[toHandle]
                    out[o + 3] = positions.y[toHandle]
                    cursor[cls] = o + 4
                }
            }
        }
        Pair(segments, pathPools)
    }

    // Placeholder {0} is filled with the edge count and {1} with the node count, following the
    // argument order.
    val canvasDescription = tr("Grafo con {1} nodos y {0} relaciones. Abre la lista para recorrerlo nodo por nodo.", "Graph with {1} nodes and {0} relations. Open the list to go through it node by node.", view.edges.size, view.nodes.size)
    val listAction = tr("Ver como lista", "Show as a list")
    // Each accessibility action returns true to report that it was handled.
    val openList = androidx.compose.runtime.remember(state) { { state.listOpen = true; true } }
    val zoomInAction = tr("Acercar", "Zoom in")
    // The zoom factors 1.25 and 0.8 are reciprocals, so zooming in and then out restores the
    // scale.
    val zoomIn = androidx.compose.runtime.remember(state) { { state.zoom(1.25f); true } }
    val zoomOutAction = tr("Alejar", "Zoom out")
    val zoomOut = androidx.compose.runtime.remember(state) { { state.zoom(0.8f); true } }
    val recenterAction = tr("Recentrar", "Recenter")
    val recenter = androidx.compose.runtime.remember(state) { { state.recenter(); true } }
    val refreshAction = tr("Reactivar la distribución", "Restart the layout")
    val refresh = androidx.compose.runtime.remember(actions) { { actions.reheat(); true } }
    val actionList =
        listOf(
            CustomAccessibilityAction(listAction, openList),
            CustomAccessibilityAction(zoomInAction, zoomIn),
            CustomAccessibilityAction(zoomOutAction, zoomOut),
            CustomAccessibilityAction(recenterAction, recenter),
            CustomAccessibilityAction(refreshAction, refresh),
        )
    val undetermined = tr("Sin ubicación", "No location")
    // The gesture callbacks read these holders at event time instead of capturing a snapshot
    val currentHit = androidx.compose.runtime.rememberUpdatedState(Triple(view, endpoints, hitGrid))
    val currentPositions = androidx.compose.runtime.rememberUpdatedState(positions)
    val currentActions = androidx.compose.runtime.rememberUpdatedState(actions)
    val vibrator = androidx.compose.ui.platform.LocalHapticFeedback.current
    // Window position of the canvas, updated on placement
    val windowOffset = androidx.compose.runtime.remember { mutableStateOf(Offset.Zero) }
    val canvasModifier =
        Modifier
            .fillMaxSize()
            .onSizeChanged(androidx.compose.runtime.remember(state, density) { { canvasSizeChanged(state, density, it) } })
            .onGloballyPositioned(androidx.compose.runtime.remember { { coordinates -> windowOffset.value = coordinates.positionInWindow() } })
            .semantics(mergeDescendants = false) {
                contentDescription = canvasDescription
                customActions = actionList
            }
    Canvas(canvasModifier.graphGestures(
        state = state,
        motion = { motion },
        hit = androidx.compose.runtime.remember(state, currentHit) { { offset -> hitTestLarge(state, currentHit, offset) } },
        grab = androidx.compose.runtime.remember(state, currentHit) { { offset -> hitTestSmall(state, currentHit, offset) } },
        nodeAt = androidx.compose.runtime.remember(currentHit, currentPositions) {
            { index ->
                val slot = currentHit.value.second.getOrNull(index)
                if (slot == null || slot < 0 || slot >= currentPositions.value.ids.size) {
                    null
                } else {
                    androidx.compose.ui.geometry.Offset(currentPositions.value.x[slot], currentPositions.value.y[slot])
                }
            }
        },
        onTap = androidx.compose.runtime.remember(state, currentHit) { { index -> onTapNode(state, currentHit, index) } },
        onDoubleTap = { zoomAt -> motion.zoomAround(2.0f, zoomAt) },
        onTwoFingerTap = { zoomAt -> motion.zoomAround(0.5f, zoomAt) },
        onTouch = onTouch,
        onGrab = { vibrator.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress) },
        drag = androidx.compose.runtime.remember(currentHit, currentActions) {
            { index, point, ending ->
                val node = currentHit.value.first.nodes.getOrNull(index)
                if (node != null) currentActions.value.drag(node.id, point.x, point.y, ending)
            }
        },
        onMenu = androidx.compose.runtime.remember(currentHit, state) {
            { index, point -> openMenuAt(currentHit, state, windowOffset, index, point) }
        },
        onMenuCancel = { state.menu = null },
    )) {
        // The canvas draw scope is passed in as scope; the clock, sets and pools computed above
        // are handed over as they are, without copying.
        drawGraph(
            state,
            radius,
            neighborhood,
            degreeOrder,
            view,
            endpoints,
            slotOf,
            positions,
            density,
            undetermined,
            nodeInk,
            displayLabel,
            measurer,
            labelStrong,
            labelStyle,
            labelConstraints,
            nodeRadii,
            titleStyle,
            veil,
            edgeStroke,
            palette,
            segmentPools,
            edgePaint,
            reach,
            hairline,
            highlightSet,
            boost,
            step,
            config,
            this,
        )
    }
}

/*
 * Renders and handles input for a zoomable graph canvas: nodes and edges are drawn in world
 * coordinates under a density, pan and zoom transform, then labels are laid out in screen pixels.
 * Hit tests turn a touch offset into world units through GraphState.toWorld and query the hit grid
 * held as the third element of the graph data triple. The radius is divided by the zoom so it
 * stays fixed on screen. The resulting index drives selection, opening the list for synthetic
 * nodes, or opening a menu. Drawing reads GraphState's scale, offset and selected id, plus an
 * animation progress that drives focus fading through nodeStrength.
 */
/** Text size used for layout: the node's own size, else 1200 for folders, else the title length. */
private val GraphNode.layoutTextSize: Long
    get() = (textSize ?: if (kind == GraphKind.Folder) 1200L else title.length.toLong())

/** Number of nodes grouped under the node at [index], if any. */
private fun groupedCount(grouped: Map<String, Int>, view: GraphView, index: Int): Int? = grouped[view.nodes[index].id]

/**
 * Stores the canvas size in density-independent units, so 1080x1920 px at density 2.75 becomes
 * about 392.7x698.2. The draw code divides by density the same way when it works out the visible
 * bounds.
 */
private fun canvasSizeChanged(state: GraphState, density: Float, size: IntSize) {
    state.canvas = Size(size.width / density, size.height / density)
}

/** The graph data the gesture callbacks read at event time: view, node slots and hit grid. */
private fun canvasData(graphData: State<Triple<GraphView, IntArray, GraphHitGrid>>) = graphData.value

// The hit radius is given in screen units and divided by the zoom to get world units.
private fun hitTestLarge(state: GraphState, graphData: State<Triple<GraphView, IntArray, GraphHitGrid>>, offset: Offset): Int? =
    canvasData(graphData).third.find(state.toWorld(offset), 24f / state.scale)

/**
 * Same lookup as hitTestLarge with half the radius, 12 screen units, which is 6 world units at
 * zoom 2.
 */
private fun hitTestSmall(state: GraphState, graphData: State<Triple<GraphView, IntArray, GraphHitGrid>>, offset: Offset): Int? =
    canvasData(graphData).third.find(state.toWorld(offset), 12f / state.scale)

/**
 * A null index, or one outside the node list, clears the selection rather than failing.
 */
private fun onTapNode(state: GraphState, graphData: State<Triple<GraphView, IntArray, GraphHitGrid>>, index: Int?) {
    val node = index?.let { canvasData(graphData).first.nodes.getOrNull(it) }
    if (node == null) {
        state.select(null)
    } else if (node.synthetic) {
        // Agregavimo uzla: atidaryti atitinkamą sąrašą.
        state.listOpen = true
    } else {
        state.select(node.id)
    }
}

/**
 * Returns false and leaves the menu unchanged when the index has no node or the node is synthetic.
 * Otherwise it anchors the menu at the canvas origin plus the tap offset.
 */
private fun openMenuAt(graphData: State<Triple<GraphView, IntArray, GraphHitGrid>>, state: GraphState, canvasOrigin: MutableState<Offset>, index: Int, offset: Offset): Boolean {
    val node = canvasData(graphData).first.nodes.getOrNull(index)?.takeUnless { it.synthetic } ?: return false
    state.menu = GraphMenu(node.id, canvasOrigin.value + offset)
    return true
}

/**
 * Draws in two passes: edges and nodes inside a saved, transformed canvas, then labels in plain
 * pixels so text size does not follow the zoom. The transform order is density, pan, then zoom, so
 * a world point p lands at (p*scale+offset)*density, which the label pass repeats by hand.
 */
@Suppress("LongParameterList")
private fun drawGraph(state: GraphState, animatable: Animatable<Float, *>, focus: Map<String, Int>, labelOrder: List<Number>, view: GraphView, slots: IntArray, focusDepth: Map<String, Int>, positions: GraphPositions, density: Float, syntheticLabel: String, inks: Array<GraphTagInk?>, labelOverrides: Array<String?>, measurer: TextMeasurer, tagTextStyle: TextStyle, textStyle: TextStyle, constraints: Constraints, radii: FloatArray, metaStyle: TextStyle, outlineColor: Color, outlineStroke: Stroke, palette: NotesPalette, edges: Pair<Array<FloatArray>, Array<Path>>, paint: Paint, tagStrokeColor: Color, tagStroke: Stroke, highlighted: Set<String>?, prominence: FloatArray, hopDelay: Float, config: GraphConfig, scope: DrawScope) {
    val scale = state.scale
    val canvasOffset = state.offset
    val progress = animatable.value
    // fadeIn ramps from 0 to 1 over the first 200 units of progress, so progress 50 gives 0.25.
    // With no focus it stays at 1.
    val fadeIn = if (focus.isEmpty()) 1f else (progress / FADE_MS).coerceIn(0f, 1f)
    // Nodes outside the focus dim from 1 toward 0.18 as fadeIn grows; at fadeIn 0.25 dimAlpha is
    // 0.795. Without focus it is the fixed 0.18 also used for unhighlighted nodes.
    val dimAlpha = if (focus.isEmpty()) DIM else 1f - 0.82f * fadeIn
    val drawContext = scope.drawContext
    // Saved so the finally block can put the size back with the canvas state, even if drawing
    // throws, before the label pass reads scope.size.
    val sizeSaved = drawContext.size
    drawContext.canvas.save()
    try {
        with(drawContext.transform) {
            this.scale(density, density, Offset.Zero)
            translate(canvasOffset.x, canvasOffset.y)
            this.scale(scale, scale, Offset.Zero)
            val (segments, paths) = edges
            // Dash and gap lengths are divided by the zoom so the 3-on, 4-off pattern keeps its
            // screen length.
            val pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f / scale, 4f / scale))
            // Dashed stroke for the dashed edge layers, kept constant on screen regardless of zoom.
            val dashed = Stroke(width = 1.2f / scale, pathEffect = pathEffect)
            // Faint edges drop from 0.2 to 0.07 alpha as focus fades in, ending at the same 0.07
            // used with no focus.
            val faintAlpha = if (focus.isEmpty()) GraphLegibility.EDGE_DIM else GraphLegibility.EDGE_REST - 0.13f * fadeIn
            val faintSegments = segments[2]
            val edgeColor = palette.edge2
            // Layers go back to front: faint solid and dashed first, then the normal ones at 0.2,
            // then two primary-coloured layers. Of those two, the first fades in with fadeIn and
            // the last is always opaque and wider.
            drawSegments(paint, scale, scope, faintSegments, edgeColor, faintAlpha, 1.2f)
            scope.drawPath(paths[3], palette.edge2, faintAlpha, dashed)
            val edgeAlpha = GraphLegibility.EDGE_REST
            drawSegments(paint, scale, scope, segments[0], palette.edge2, edgeAlpha, 1.2f)
            scope.drawPath(paths[1], palette.edge2, edgeAlpha, dashed)
            drawSegments(paint, scale, scope, segments[5], palette.primary, fadeIn, 2f)
            drawSegments(paint, scale, scope, segments[4], palette.primary, 1f, 2.4f)
            // Visible world bounds, padded by 40 units so nodes at the edge still draw.
            val minX = -canvasOffset.x / scale - 40f
            val minY = -canvasOffset.y / scale - 40f
            // Screen width is converted to dp and then to world units. For example, width 400 dp,
            // offset x -100 and scale 2 give maxX = (400+100)/2+40 = 290.
            val maxX = (scope.size.width / density - canvasOffset.x) / scale + 40f
            val maxY = (scope.size.height / density - canvasOffset.y) / scale + 40f
            view.nodes.forEachIndexed { index, node ->
                val slot = slots[index]
                // A negative slot means the node has no position, so it is neither drawn nor
                // labelled.
                if (slot >= 0) {
                    val x = positions.x[slot]
                    val y = positions.y[slot]
                    if (!(x < minX || x > maxX || y < minY || y > maxY)) {
                        val radius = radii[index]
                        val center = Offset(x, y)
                        val ink = inks[index]
                        // Nodes with an ink are drawn as rhombi in the ink's fill with a tag
                        // stroke; the rest are circles coloured by kind.
                        if (ink != null) {
                            val alpha = nodeStrength(highlighted, focus, focusDepth, dimAlpha, progress, hopDelay, node.id)
                            // The selection marks are drawn before the node so the node covers
                            // their inner part: a faint fill padded by 16 and a 2.5-wide stroke
                            // padded by 7.
                            if (node.id == state.selected) {
                                scope.graphTagRhombus(palette.primary, center, radius, 0.08f, pad = 16f)
                                scope.graphTagRhombus(palette.primary, center, radius, 0.55f, Stroke(2.5f), 7f)
                            }
                            scope.graphTagRhombus(ink.fill, center, radius, alpha)
                            scope.graphTagRhombus(tagStrokeColor, center, radius, alpha, tagStroke)
                        } else {
                            // Highlighted nodes keep full alpha; others fade with their prominence.
                            val emphasized = highlighted != null && nodeStrength(highlighted, focus, focusDepth, dimAlpha, progress, hopDelay, node.id) > DIM
                            // A node that is not emphasized has its strength multiplied by the
                            // prominence alpha, so strength 1 with nodeAlpha 0.6 draws at 0.6.
                            val alpha = nodeStrength(highlighted, focus, focusDepth, dimAlpha, progress, hopDelay, node.id) * (if (emphasized) 1f else GraphLegibility.nodeAlpha(prominence[index]))
                            val graphColor = graphColor(node.kind, palette)
                            val haloAlpha = GraphLegibility.haloAlpha(prominence[index])
                            // The halo is skipped at zero alpha and otherwise scaled by the node's
                            // alpha, so it dims along with the node.
                            if (haloAlpha > 0f) {
                                scope.drawCircle(graphColor, GraphLegibility.haloRadius(radius, prominence[index]), center, haloAlpha * alpha)
                            }
                            if (node.id == state.selected) {
                                scope.drawCircle(palette.primary, radius + 16f, center, 0.08f)
                                scope.drawCircle(palette.primary, radius + 7f, center, 0.55f, Stroke(2.5f))
                            }
                            scope.drawCircle(graphColor, radius, center, alpha)
                        }
                    }
                }
            }
        }
    } finally {
        // Restoring undoes the density, pan and zoom transform, so the label pass below works in
        // raw pixels.
        drawContext.canvas.restore()
        drawContext.size = sizeSaved
    }
    // The placer box spans the whole canvas in pixels. Labels are offered in labelOrder, so
    // earlier entries are placed first.
    val placer = GraphLabelPlacer(GraphLabelBox(0f, 0f, scope.size.width, scope.size.height))
    for (entry in labelOrder) {
        val index = entry.toInt()
        val node = view.nodes[index]
        val slot = slots[index]
        if (slot >= 0) {
            val grouped = groupedCount(view.grouped, view, index)
            val selected = node.id == state.selected
            if (GraphLegibility.competes(view.degree[index], scale, selected, focusDepth.containsKey(node.id), grouped != null)) {
                // Blank titles get no label, except on synthetic nodes, which use syntheticLabel.
                if (!node.title.isBlank() || node.synthetic) {
                    // Repeats the canvas transform by hand: world x 10 at scale 2, offset 5 and
                    // density 3 gives (20+5)*3 = 75 px.
                    val screenX = (positions.x[slot] * scale + canvasOffset.x) * density
                    val screenY = (positions.y[slot] * scale + canvasOffset.y) * density
                    // Off-screen labels are skipped unless the node is selected.
                    if (selected || !(screenX < 0f || screenX > scope.size.width || screenY < 0f || screenY > scope.size.height)) {
                        // Grouped nodes get a count suffix, so 4 grouped gives " +4". An override
                        // replaces the label but keeps the suffix.
                        val trailing = if (grouped != null) " +$grouped" else ""
                        val label = if (node.synthetic) syntheticLabel else node.title.trim()
                        val ink = inks[index]
                        val override = labelOverrides[index]
                        val result = measurer.measure((override ?: label) + trailing, if (ink != null) tagTextStyle else textStyle, constraints = constraints)
                        val alpha = nodeStrength(highlighted, focus, focusDepth, dimAlpha, progress, hopDelay, node.id)
                        // The label starts 3 dp below the edge of the node's scaled radius.
                        val top = screenY + (radii[index] * scale + 3f) * density
                        val graphLegibility = GraphLegibility
                        // Metadata appears only for the selected non-synthetic node, and config
                        // enables each part. Tags are limited to the first two, and tag ids that
                        // resolve to no node are skipped. Empty parts are dropped and the rest are
                        // joined with a middle dot.
                        val meta = if (selected && !node.synthetic) {
                            listOf<String?>(
                                (if (config.showType) graphKindLabel(node) else null),
                                (if (config.showDegree) view.degree[index].toString() else null),
                                (if (config.showTags) node.tags.take(2).mapNotNull { state.data.node(it)?.title }.joinToString(" ") { graphLegibility.tagLabel(it) } else null)
                            ).filterNot { it.isNullOrEmpty() }.joinToString(" · ")
                        } else ""
                        val metaResult = meta.takeIf { it.isNotEmpty() }?.let {
                            measurer.measure(it, metaStyle, constraints = constraints)
                        }
                        // The box is as wide as the wider of label and meta and covers both
                        // heights, so placement reserves room for the meta line too.
                        val box = GraphLabelBox(screenX - max(result.size.width, metaResult?.size?.width ?: 0) / 2f, top, screenX + max(result.size.width, metaResult?.size?.width ?: 0) / 2f, top + result.size.height + (metaResult?.size?.height ?: 0))
                        // Label and meta are drawn only if place accepts the box; the selected
                        // flag is passed along with it.
                        if (placer.place(box, selected)) {
                            val topLeft = Offset(screenX - result.size.width / 2f, top)
                            val outline = outlineStroke
                            // Each text is drawn twice, first with the outline stroke and then
                            // filled, so the fill sits on a contrasting outline.
                            scope.drawText(result, outlineColor, topLeft, alpha, null, null, outline)
                            scope.drawText(result, ink?.name ?: palette.text, topLeft, alpha, null, null, Fill)
                            if (metaResult != null) {
                                val metaTopLeft = Offset(screenX - metaResult.size.width / 2f, top + result.size.height)
                                scope.drawText(metaResult, outlineColor, metaTopLeft, alpha, null, null, outline)
                                scope.drawText(metaResult, palette.ter, metaTopLeft, alpha, null, null, Fill)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns 1 for every node when nothing is highlighted. With highlights but no focus the result is
 * 1 or 0.18. With focus, depth 0 is full, nodes missing from focusDepth use dimAlpha, and deeper
 * nodes ramp up. With hopDelay 100, progress 250 and depth 2, (250-200)/200 = 0.25, giving
 * 0.25*0.82+0.18 = 0.385.
 */
private fun nodeStrength(highlighted: Set<String>?, focus: Map<String, Int>, focusDepth: Map<String, Int>, dimAlpha: Float, progress: Float, hopDelay: Float, id: String): Float {
    if (highlighted == null) return 1f
    return if (focus.isEmpty()) { if (id in highlighted) 1f else DIM } else {
        val depth = focusDepth[id]
        when (depth) {
            null -> dimAlpha
            0 -> 1f
            // Nodes further from the focus fade in later, one hop delay per step.
            else -> ((progress - depth * hopDelay) / FADE_MS).coerceIn(0f, 1f) * 0.82f + DIM
        }
    }
}

/** Draws line segments with one native drawLines call, scaling the colour's alpha and keeping the width constant on screen. */
private fun drawSegments(paint: Paint, scale: Float, scope: DrawScope, points: FloatArray, color: Color, alpha: Float, width: Float) {
    // Nothing is drawn for an empty array or a non-positive alpha.
    if (points.isEmpty() || alpha <= 0f) return
    // The shared Paint is mutated, so its colour and width stay set until the next call changes
    // them.
    paint.color = color.copy(alpha = color.alpha * alpha).toArgb()
    paint.strokeWidth = width / scale
    // drawLines reads the array as x0,y0,x1,y1 groups, one segment per four floats, under the
    // canvas's current transform.
    scope.drawContext.canvas.nativeCanvas.drawLines(points, paint)
}

/*
 * Picks the single status view for the graph screen from a GraphState and wires its buttons to
 * GraphActions. Branches are tested in order, so an empty dataset shows a loading text, then a
 * failure with retry, then a first-note prompt. Non-empty data shows an empty-view or incomplete
 * notice, or nothing when all is well.
 */
// ── View states (loading / empty / error) ────────────────────────────────

@Composable
private fun GraphStatus(state: GraphState, actions: GraphActions) {
    val p = LocalNotesPalette.current
    // A subject-less when takes the first true branch, so if loading and failure are both set on
    // empty data, the loading text wins and the failure stays hidden until loading ends.
    when {
        // Guarded by empty nodes, so a reload over existing data keeps the graph instead of
        // swapping in this placeholder.
        state.data.nodes.isEmpty() && state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            NText(tr("Cargando el grafo…", "Loading the graph…"), size = 14, color = p.ter)
        }
        // Nothing to draw and loading failed: show the failure with a retry.
        state.data.nodes.isEmpty() && state.failure != null -> Column(
            Modifier.fillMaxSize().padding(32.dp), verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NText(tr("No pudimos cargar el grafo", "We could not load the graph"), size = 16, weight = FontWeight.SemiBold)
            NText(failureSentence(state.failure), size = 13, color = p.ter, align = TextAlign.Center, modifier = Modifier.padding(top = 6.dp))
            Spacer(Modifier.height(12.dp))
            // The retry button only calls actions.retry; clearing failure or setting loading is
            // left to whoever owns the state.
            PrimaryButton(tr("Reintentar", "Retry"), "refresh", onClick = actions.retry)
        }
        // Reached only with no nodes, not loading and no failure, so this is a real empty dataset
        // and gets the onboarding prompt.
        state.data.nodes.isEmpty() -> Column(
            Modifier.fillMaxSize().padding(32.dp).testTag("graph-empty"),
            verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A null contentDescription marks the illustration as decorative, so accessibility
            // services skip it.
            Image(
                painter = painterResource(R.drawable.empty_graph), contentDescription = null,
                modifier = Modifier.size(88.dp),
            )
            NText(
                tr("Aquí verás cómo se conectan tus notas", "Here you will see how your notes connect"),
                size = 16,
                weight = FontWeight.SemiBold,
                align = TextAlign.Center,
                balance = true,
            )
            NText(
                tr("Cada nota, tarea o tarjeta es un punto, y sus etiquetas y enlaces las unen con líneas.",
                    "Each note, task or card becomes a dot, and its tags and links join them with lines."),
                size = 14, color = p.ter, align = TextAlign.Center, lineHeight = 21f,
            )
            // Sends the user to actions.newNote, since a first note is what gives the graph a node
            // to draw.
            PrimaryButton(tr("Crea tu primera nota", "Create your first note"), "add_notes", onClick = actions.newNote, height = 48)
        }
        // Nodes exist, but none are in the current view.
        state.view.nodes.isEmpty() && !state.loading -> GraphEmptyView(state, actions)
        // Issues reported or data stale: show what is incomplete.
        state.issues.isNotEmpty() || state.stale -> GraphIncomplete(state, actions)
    }
}

/**
 * Shown when the graph has nothing to draw. It picks an explanation from the query's source and
 * offers a button that re-runs the query with a reduced set of fields.
 */
@Composable
private fun GraphEmptyView(state: GraphState, actions: GraphActions) {
  val palette = LocalNotesPalette.current
  val source = state.query.source
  val copy = when {
    // This matches any source that starts with the "vault:" prefix, whatever follows it. Only the
    // exact value "drive" gets the Drive message, and every other source, including an empty one,
    // falls to the filters message.
    source.startsWith("vault:") ->
      tr(
        "Esta vista usa un vault de tu computadora. Sus notas solo se ven en el escritorio.",
        "This view uses a vault on your computer. Its notes only show on desktop.",
      )
    source == "drive" -> tr(
      "Esta vista usa Drive, que todavía no está disponible.",
      "This view uses Drive, which is not available yet.",
    )
    else -> tr(
      "Nada coincide con estos filtros.",
      "Nothing matches these filters.",
    )
  }

  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(32.dp)
      .testTag("graph-empty-view"),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    NText(
      copy,
      size = 14,
      color = palette.sec,
      align = TextAlign.Center,
    )
    Spacer(Modifier.height(12.dp))
    // The new query copies only tasks, flows and config from the current one. Every other
    // GraphQuery field, source included, takes its declared default, which drops the filters that
    // emptied the view.
    PrimaryButton(
      tr("Ver todo", "Show everything"),
      "hub",
      { actions.query(GraphQuery(tasks = state.query.tasks, flows = state.query.flows, config = state.query.config)) },
    )
  }
}

/**
 * A null failure or any value other than OFFLINE and AUTH falls to the generic message, so callers
 * can pass the failure as is.
 */
private fun failureSentence(failure: GraphFailure?): String = when (failure) {
  GraphFailure.Network -> tr(
    "Sin conexión. Revisa tu internet e inténtalo de nuevo.",
    "Offline. Check your connection and try again.",
  )
  GraphFailure.Session -> tr(
    "Tu sesión expiró. Vuelve a entrar para ver tu grafo.",
    "Your session expired. Sign in again to see your graph.",
  )
  else -> tr(
    "Algo falló al leer tu grafo. Inténtalo de nuevo.",
    "Something went wrong reading your graph. Try again.",
  )
}

/**
 * The when has no else, so it compiles only while these branches cover every GraphLayer. Adding a
 * layer therefore forces a name to be added here.
 */
private fun layerName(layer: GraphLayer): String = when (layer) {
  GraphLayer.Notes -> tr("notas", "notes")
  GraphLayer.Tasks -> tr("tareas", "tasks")
  GraphLayer.Cards -> tr("tarjetas", "cards")
  GraphLayer.Folders -> tr("carpetas", "folders")
  GraphLayer.Projects -> tr("proyectos", "projects")
  GraphLayer.Tags -> tr("etiquetas", "tags")
  GraphLayer.Relations -> tr("relaciones", "relations")
}

/*
 * Shows a warning banner above the graph when it is stale or only partly loaded. It picks a
 * Spanish or English message from the graph state and offers a retry control wired to the retry
 * action.
 */
@Composable
private fun GraphIncomplete(
  state: GraphState,
  actions: GraphActions,
) {
  val palette = LocalNotesPalette.current
  val loadedNodeCount = graphCount(state.data.nodes.size)
  val missingLayerList = state.issues.joinToString(", ") { layerName(it) }
  // Stale cases are checked first, so after a failed refresh the message names the failure instead
  // of the missing layers. Network and session failures get their own wording, and any other
  // failure gets the generic text.
  val copy =
    when {
      state.stale && state.failure == GraphFailure.Network ->
        tr(
          "Sin conexión. Te mostramos lo último que cargamos.",
          "Offline. This is the last graph we loaded.",
        )
      state.stale && state.failure == GraphFailure.Session ->
        tr(
          "Tu sesión expiró. Vuelve a entrar para actualizar el grafo.",
          "Your session expired. Sign in again to update the graph.",
        )
      state.stale ->
        tr(
          "No pudimos actualizar el grafo. Te mostramos lo último que cargamos.",
          "We could not update the graph. This is the last one we loaded.",
        )
      // The placeholders are indexed: {0} takes the missing layer list, {1} the total and {2} the
      // loaded count. The argument order therefore differs from the order in the sentence.
      state.total != null ->
        tr(
          "Cargamos {2} de {1} nodos. Faltan {0}.",
          "We loaded {2} of {1} nodes. Missing {0}.",
          missingLayerList,
          graphCount(state.total!!),
          loadedNodeCount,
        )
      else ->
        tr(
          "Cargamos {1} nodos. Faltan {0}.",
          "We loaded {1} nodes. Missing {0}.",
          missingLayerList,
          loadedNodeCount,
        )
    }

  Row(
    modifier =
      Modifier
        .padding(start = 12.dp, top = 12.dp, end = 12.dp)
        .fillMaxWidth()
        .waElevation(WaTokens.Elevation.popover, Radius.row, dark = palette.dark)
        .background(palette.raised, Radius.row)
        .border(1.dp, palette.warn.copy(alpha = 0.40f), Radius.row)
        .padding(start = 14.dp, top = 10.dp, end = 8.dp, bottom = 10.dp)
        .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Symbol("warning", 19, palette.warn)
    // The weight lets the message take the remaining width, so the retry control stays at the end
    // of the row.
    NText(copy, 13, palette.text, modifier = Modifier.weight(1f))
    Box(
      modifier =
        Modifier
          .heightIn(min = 48.dp)
          .clickable(enabled = !state.loading, onClick = actions.retry)
          .padding(horizontal = 8.dp),
      contentAlignment = Alignment.Center,
    ) {
      NText(
        if (state.loading) tr("Cargando…", "Loading…") else tr("Reintentar", "Retry"),
        13,
        palette.primary,
        FontWeight.SemiBold,
      )
    }
  }
}

/*
 * Draws a rounded, raised strip showing the size of the shared GraphState picks list, with one tap
 * target that replaces that list with an empty one and another that calls openContext with the
 * Picks source.
 */
// Picks bar: a row with the picked count and the clear and export actions.
@Composable
private fun GraphPicksBar(state: GraphState, modifier: Modifier) {
    val palette = LocalNotesPalette.current

    // The outer padding insets the strip from the screen edges before the shadow, fill and border
    // are drawn; the inner padding only insets the content, and its end is small because each
    // action carries its own horizontal padding.
    Row(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .waElevation(WaTokens.Elevation.module, RoundedCornerShape(12.dp), palette.dark)
            .background(palette.raised, RoundedCornerShape(12.dp))
            .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
            .padding(start = 14.dp, end = 4.dp)
            .testTag("graph-picks"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight makes the count take all width the two actions leave, so with three picks
        // "Picked: 3" shrinks rather than pushing the actions off the row.
        NText(
            tr("Elegidos: {0}", "Picked: {0}", state.picks.size),
            size = 13,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        // The minimum height gives a touch target at least 48dp tall, and clickable comes before
        // the padding so the padded area also responds to taps.
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable { state.picks = emptyList() }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            NText(tr("Quitar todo", "Clear all"), size = 13, color = palette.sec, weight = FontWeight.SemiBold)
        }
        Box(
            Modifier
                .heightIn(min = 48.dp)
                .clickable { state.openContext(null, GraphContextSource.Picks, 0) }
                .padding(horizontal = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            NText(tr("Exportar", "Export"), size = 13, color = palette.primary, weight = FontWeight.SemiBold)
        }
    }
}

/*
 * Draws two parts of the graph screen: a raised, bordered notice box and a wrapping legend that
 * pairs each node kind with a colored dot and a label, plus a dashed swatch labeled Tag. Both read
 * their colors from LocalNotesPalette.current, so they must run inside a composition that provides
 * that palette.
 */
/**
 * Order of modifiers matters: the outer 12dp padding sits outside the shadow, background and
 * border, and the inner 14/12dp padding only insets the text. The polite live region lets screen
 * readers announce new text without interrupting current speech.
 */
@Composable
private fun GraphNotice(text: String, modifier: Modifier) {
    val palette = LocalNotesPalette.current
    Box(
        modifier
            .padding(horizontal = 12.dp)
            .fillMaxWidth()
            .waElevation(WaTokens.Elevation.module, RoundedCornerShape(12.dp), palette.dark)
            .background(palette.raised, RoundedCornerShape(12.dp))
            .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        NText(text, size = 13)
    }
}

@Composable
fun GraphLegend(modifier: Modifier = Modifier) {
    val palette = LocalNotesPalette.current
    FlowRow(
        modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The pairs are drawn in this fixed order, and FlowRow wraps them onto extra lines when
        // the width runs out, spacing items 14dp apart and rows 6dp apart.
        listOf(
            GraphKind.Note to tr("Nota", "Note"),
            GraphKind.Task to tr("Tarea", "Task"),
            GraphKind.Card to tr("Tarjeta", "Card"),
            GraphKind.Transcription to tr("Transcripción", "Transcription"),
            GraphKind.Folder to tr("Carpeta", "Folder"),
        ).forEach { (kind, label) ->
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each dot is an 8dp circle filled with the color graphColor returns for that
                // kind.
                Box(Modifier.size(8.dp).background(graphColor(kind, palette), CircleShape))
                NText(label, size = 12, color = palette.sec)
            }
        }
        // tag legend swatch: a dashed segment
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // With 3dp dashes and 2dp gaps, the 16dp line shows three full dashes (3+2+3+2+3+2 =
            // 15dp) and then 1dp of a fourth.
            Canvas(Modifier.size(16.dp, 2.dp)) {
                drawLine(
                    color = palette.edge2,
                    start = Offset(0f, 1f),
                    end = Offset(size.width, 1f),
                    strokeWidth = 1.5.dp.toPx(),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 2.dp.toPx())),
                )
            }
            NText(tr("Etiqueta", "Tag"), size = 12, color = palette.sec)
        }
    }
}

/*
 * Draws the floating controls over the graph canvas and the helper that renders graph icons.
 * GraphCanvasButtons stacks three buttons: one opens the gesture guide, one jumps to the last
 * note, and one frames the whole graph. Each button reads or changes GraphState and hands its work
 * to GraphActions or to the camera motion. GraphSymbol draws names found in GraphGlyphs as one
 * font character and passes every other name to Symbol.
 */

/**
 * Each button is a 48dp square, spaced 8dp apart. Its localized description serves as both the
 * click label and the content description.
 */
@Composable
private fun GraphCanvasButtons(
    state: GraphState,
    actions: GraphActions,
    motion: GraphCameraMotion,
    modifier: Modifier,
) {
    val palette = LocalNotesPalette.current
    val noRecentNote = tr(
        "Todav\u00eda no hay una nota reciente en el grafo.",
        "There is no recent note in the graph yet.",
    )
    // remember keeps a single formatter lambda across recompositions. The lambda passes the note
    // to tr, which fills the {0} slot.
    val hiddenNote = remember {
        { note: String ->
            tr(
                "Tu \u00faltima nota, {0}, no se ve con estos filtros.",
                "Your last note, {0}, is hidden by these filters.",
                note,
            )
        }
    }
    Column(
        modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each Triple holds an icon name, a description and a click action, so adding a button
        // only takes another entry here.
        listOf<Triple<String, String, () -> Unit>>(
            Triple("help", tr("Gestos del grafo", "Graph gestures")) { state.guide = true },
            Triple("history", tr("Ir a la \u00faltima nota", "Go to the last note")) {
                // The result from recentNotes goes to goToLastNote, together with both messages
                // and the actions.
                actions.recentNotes { state.goToLastNote(it, noRecentNote, hiddenNote, actions) }
            },
            Triple(
                "fit_screen",
                tr("Encuadrar todo", "Fit everything"),
            ) {
                // When fitTarget returns null, the tap does nothing. Otherwise its scale and
                // center are unpacked and the camera travels there.
                state.fitTarget()?.let { (scale, center) -> motion.travel(scale, center) }
            },
        ).forEach { (icon, description, click) ->
            Box(
                Modifier.size(48.dp)
                    .waElevation(WaTokens.Elevation.module, Radius.card, palette.dark)
                    .clip(Radius.card)
                    .background(palette.raised)
                    .border(1.dp, palette.edge, Radius.card)
                    .clickable(onClickLabel = description, onClick = click)
                    .semantics { contentDescription = description },
                contentAlignment = Alignment.Center,
            ) {
                Symbol(icon, 22, palette.text)
            }
        }
    }
}

@Composable
fun GraphSymbol(name: String, size: Int, color: Color) {
    // Unmapped names draw through Symbol and return early, so the Text below only runs for names
    // in GraphGlyphs.
    val codepoint = GraphGlyphs[name] ?: run {
        Symbol(name, size, color)
        return
    }
    // The size is converted from dp to sp through the current density, so the glyph fills its box.
    // Semantics are cleared because the raw character means nothing to screen readers.
    Text(
        String(Character.toChars(codepoint)),
        Modifier.size(size.dp)
            .wrapContentSize(Alignment.Center, unbounded = true)
            .clearAndSetSemantics {},
        color,
        fontSize = with(LocalDensity.current) { size.dp.toSp() },
        fontFamily = materialSymbols,
        style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
    )
}

/*
 * Shows a dimmed overlay over the graph canvas with a card anchored to the bottom that explains
 * five touch gestures, then a confirm button and a footer note. Every string goes through tr,
 * which gets a Spanish and an English variant. The caller decides when the guide is visible, and
 * this composable only reports dismissal by calling onClose. All colors come from the current
 * LocalNotesPalette, so light and dark themes differ only through palette values.
 */
@Composable
private fun GraphGuide(onClose: () -> Unit) {
    val palette = LocalNotesPalette.current
    // The scrim Box has no pointer handling of its own, so the button is the only element here
    // that calls onClose.
    Box(Modifier
        .fillMaxSize()
        .background(BrandInk.scrim.copy(alpha = 0.22f)), contentAlignment = Alignment.TopStart) {
        // Modifier order matters here: elevation comes before clip so the shadow is not cut off,
        // clip comes before background so the fill is rounded, and the last padding insets the
        // content inside the border. BottomCenter overrides the parent's TopStart alignment for
        // this card only.
        Column(modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(12.dp)
            .fillMaxWidth()
            .waElevation(WaTokens.Elevation.menu, Radius.panel, palette.dark)
            .clip(Radius.panel)
            .background(palette.raised)
            .border(if (palette.dark) 1.dp else 0.dp, palette.edge, Radius.panel)
            .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 12.dp)
            .testTag("graph-guide")
            .semantics(mergeDescendants = true) {
                // Merging descendants with a polite live region lets screen readers announce the
                // card's combined text when it appears, without cutting off current speech.
                liveRegion = LiveRegionMode.Polite
            }, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            NText(
                tr("Muévete con los dedos", "Move with your fingers"),
                20,
                weight = FontWeight.SemiBold,
                modifier = Modifier.padding(bottom = 6.dp)
            )
            // Hint only groups each row's data; icon is a symbol name handed to GraphSymbol.
            data class Hint(val icon: String, val title: String, val body: String)
            // The order of this list is the order of the rows on screen.
            for (h in listOf(
                Hint("drag_pan", tr("Arrastra el fondo", "Drag the background"), tr("El lienzo sigue tu dedo y se desliza al soltarlo", "The canvas follows your finger and glides when you let go")),
                Hint("pinch_zoom_in", tr("Pellizca para acercar", "Pinch to zoom"), tr("El zoom se centra entre tus dedos", "The zoom centers between your fingers")),
                Hint("touch_app", tr("Toca un nodo", "Tap a node"), tr("Lo marca con sus vecinos y abre su ficha, sin mover la vista", "Marks it with its neighbors and opens its card, without moving the view")),
                Hint("pan_tool", tr("Arrastra un nodo", "Drag a node"), tr("Lo mueves y el resto se acomoda. Déjalo quieto un momento para ver su menú", "It moves and the rest settles around it. Hold it still for a moment to see its menu")),
                Hint("zoom_in", tr("Toca dos veces", "Double tap"), tr("Acerca ese punto. Con dos dedos, aleja", "Zooms in on that spot. With two fingers, zooms out")),
            )) {
                // The 52.dp minimum keeps rows the same height when a body fits on one line, and
                // the 44.dp icon tile still fits inside it.
                Row(modifier = Modifier.heightIn(min = 52.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier
                        .size(44.dp)
                        .clip(Radius.row)
                        .background(palette.tint), contentAlignment = Alignment.Center) { GraphSymbol(h.icon, 24, palette.primary) }
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        NText(h.title, 15, weight = FontWeight.SemiBold)
                        NText(h.body, 13, palette.ter)
                    }
                }
            }
            // The clip comes before clickable so the press ripple follows the rounded control
            // shape. The Button role makes accessibility services announce this Box as a button.
            Box(modifier = Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .height(48.dp)
                .clip(Radius.control)
                .background(palette.primary)
                .clickable(onClick = onClose)
                .semantics { role = Role.Button }, contentAlignment = Alignment.Center) {
                // With maxLines = 1 the label never wraps inside the fixed 48.dp height.
                NText(
                    tr("Entendido", "Got it"),
                    15,
                    palette.onPrimary,
                    FontWeight.SemiBold,
                    maxLines = 1
                )
            }
            // Text can only center within the card when it spans the card, which is why
            // fillMaxWidth is applied before textAlign takes effect.
            NText(
                tr("Vuelve a verlo con el botón de ayuda del lienzo", "See it again with the canvas help button"),
                12,
                palette.ter,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                textAlign = TextAlign.Center
            )
        }
    }
}

/*
 * Builds a private graph-screen hint card whose colors come from the current notes palette.
 * Tapping anywhere on it calls the caller's onClick.
 */
// A composable hint row that shows a tappable note about browsing the graph
// as a list, with a bullet icon and a short line of text.
@Composable
private fun GraphListHint(modifier: Modifier, onClick: () -> Unit) {
    // Colors come from the nearest LocalNotesPalette provider, so the card follows whichever
    // palette is in effect where it is placed.
    val palette = LocalNotesPalette.current
    // Clip comes before background and clickable, so the fill and touch ripple stay inside the
    // rounded card shape. Padding comes after clickable, so the padded margin is tappable too.
    Row(
        modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.card)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("format_list_bulleted", 18, palette.primary)
        // weight(1f) gives the text the width left after the 18-size icon and the 8dp gap, so long
        // text wraps instead of crowding the icon.
        NText(
            tr(
                "Con TalkBack o teclado, el grafo también se recorre como lista de nodos",
                "With TalkBack or a keyboard, the graph can also be browsed as a list of nodes",
            ),
            12,
            palette.sec,
            modifier = Modifier.weight(1f),
        )
    }
}

/*
 * Shows a search panel over the graph, made of a pill-shaped query field bound to state.search, a
 * match count, and a list of the top hits. GraphState is the shared mutable state: typing writes
 * search, and the panel only reads hits.top and hits.count from it. Tapping a hit either records a
 * route target and switches tabs, or hands the node to state.reveal together with actions. The
 * panel exits by clearing searching, search and pickingRoute, which can happen through system
 * back, the clear icon or a route pick.
 */
@Composable
private fun GraphSearchPanel(state: GraphState, actions: GraphActions) {
    val palette = localNotesPalette.current
    val focus = remember { FocusRequester() }
    // Leaves search and route-picking mode; used by back, the clear icon and route picks.
    val close = {
        state.searching = false
        state.search = ""
        state.pickingRoute = false
    }
    BackHandler(onBack = close)
    // Keyed on Unit, so focus is requested once each time the panel enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // runCatching swallows the exception requestFocus throws when the FocusRequester is not
        // yet attached to a focusable node.
        runCatching { focus.requestFocus() }
    }
    val top = state.hits.top
    val count = state.hits.count

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .waElevation(
                WaTokens.Elevation.cardHover,
                RectangleShape,
                dark = palette.dark,
            )
            .background(palette.raised),
    ) {
        val searchBar = Modifier
            .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp)
            .fillMaxWidth()
            .height(52.dp)
            .drawBehind {
                // The halo reaches 4 dp past every edge. A 300×52 dp bar gets a 308×60 dp glow
                // whose 30 dp corners match the 26 dp pill radius plus the 4 dp spread. It is
                // drawn before clip in the chain, so the pill clip does not cut it off.
                val spread = 4.dp.toPx()
                drawRoundRect(
                    color = palette.primary.copy(alpha = 0.10f),
                    topLeft = Offset(-spread, -spread),
                    size = Size(size.width + spread * 2, size.height + spread * 2),
                    cornerRadius = CornerRadius(30.dp.toPx()),
                )
            }
            .clip(Radius.pill)
            .background(palette.raised)
            .border(1.5.dp, palette.primary, Radius.pill)
            .padding(start = 16.dp, end = 2.dp)
        Row(
            modifier = searchBar,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("search", 21, palette.ter)
            BasicTextField(
                state.search,
                { state.search = it },
                singleLine = true,
                textStyle = TextStyle(palette.text, fontSize = 16.sp, fontFamily = skinSans),
                cursorBrush = SolidColor(palette.primary),
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focus)
                    .semantics {
                        contentDescription = tr("Buscar en el grafo", "Search the graph")
                    },
                decorationBox = { field ->
                    Box {
                        // The hint shows only while the text is empty. It is drawn before field()
                        // so the cursor and text sit on top of it.
                        if (state.search.isEmpty())
                            NText(tr("Buscar nodos", "Search nodes"), 15, palette.ter)
                        field()
                    }
                },
            )
            // Clearing works in two steps. A first tap on "abc" empties the text and keeps the
            // panel open, and a second tap on the now empty field calls close().
            TouchIcon(
                "close",
                tr("Limpiar búsqueda", "Clear search"),
                color = palette.sec,
                onClick = { if (state.search.isEmpty()) close() else state.search = "" },
            )
        }
        // A whitespace-only query such as "  " counts as blank, so it shows neither the count nor
        // results, only the 12 dp spacer.
        if (state.search.isNotBlank()) {
            // A count of zero gets its own message, and any other count is passed to tr for the
            // highlighted-matches text.
            NText(
                if (count == 0) tr("Sin coincidencias", "No matches")
                else tr("{0} coincidencias resaltadas", "{0} matches highlighted", count),
                size = 12,
                color = palette.ter,
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 4.dp),
            )
            // Scrollable result list that takes at most the remaining height.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
            for (node in top) {
                val kind = graphKindLabel(node)
                GraphNodeRow(node, kind) {
                    // In route-picking mode a node other than the selected one becomes the route target.
                    if (state.pickingRoute && state.selected != null && node.id != state.selected) {
                        // The target and tab are written before close(). close() resets only
                        // searching, search and pickingRoute, so the route choice survives leaving
                        // the panel.
                        state.routeTarget = node.id
                        state.tab = 2
                        close()
                    } else state.reveal(node, actions)
                }
            }
            }  // results
        } else Spacer(Modifier.height(12.dp))
    }
}

/*
 * Shows the graph's node list as a full-screen pane over GraphState, with rows built by
 * graphNodeListLazyContent. Both system back and the toolbar arrow close it by setting
 * state.listOpen to false.
 */
// Full-screen list of the graph's nodes, visible ones and hidden ones, each ordered by degree
// (highest first), with a back button that closes the list.
@Composable
private fun GraphNodeList(state: GraphState, actions: GraphActions) {
  val palette = LocalNotesPalette.current
  // Back closes the list rather than leaving the screen, but only while this list is in
  // composition.
  BackHandler { state.listOpen = false }
  val view = state.view
  // Recomputed only when state.view changes. Synthetic nodes are dropped, and view.degree is read
  // by the same index as view.nodes, so the two must line up.
  val visibleNodes = remember(view) {
    view.nodes.indices
      .filterNot { view.nodes[it].synthetic }
      .sortedByDescending { view.degree[it] }
      .map { view.nodes[it] to view.degree[it] }
  }
  // Sorted by degree in the full data rather than the view. getValue throws if a hidden node's id
  // is missing from state.data.index. The key is only view.
  val hiddenNodes = remember(view) {
    view.hiddenNodes.sortedByDescending { state.data.degree[state.data.index.getValue(it.id)] }
  }
  Column(
    Modifier.fillMaxSize().background(palette.canvas).semantics {
      paneTitle = tr("Nodos del grafo", "Graph nodes")
    },
  ) {
    Row(
      Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp, bottom = 4.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      TouchIcon("arrow_back", t(L.Back), color = palette.text) { state.listOpen = false }
      NText(
        tr("Nodos del grafo", "Graph nodes"),
        20,
        weight = FontWeight.SemiBold,
        modifier = Modifier.weight(1f),
      )
      // Synthetic nodes are left out of this total.
      NText(
        graphCount(visibleNodes.size + hiddenNodes.size),
        13,
        palette.ter,
        modifier = Modifier.padding(end = 16.dp),
      )
    }
    LazyColumn(Modifier.fillMaxSize()) {
      graphNodeListItems(visibleNodes, hiddenNodes, state, actions)
    }
  }
}

/*
 * Builds the rows of a lazy list for graph nodes: the nodes placed on the canvas come first, then
 * an optional header and the nodes that are off the canvas.
 */
// Nodes placed on the canvas come first; nodes that did not fit follow under their own header.
private fun LazyListScope.graphNodeListItems(
    activeNodes: List<Pair<GraphNode, Int>>,
    hiddenNodes: List<GraphNode>,
    state: GraphState,
    actions: GraphActions,
) {
    // Active rows are keyed by node id and drawn from state alone, with no actions passed.
    items(
        activeNodes.size,
        key = { activeNodes[it].first.id },
        itemContent = { GraphPairItem(activeNodes, state, it) },
    )

    // The header is emitted only when at least one node is off the canvas.
    if (hiddenNodes.isNotEmpty()) {
        item(key = "hidden-header") {
            Box(Modifier.padding(start = 20.dp, end = 20.dp, top = 18.dp, bottom = 6.dp)) {
                GroupLabel(tr("No caben en el lienzo · {0}", "Not on the canvas · {0}", graphCount(hiddenNodes.size)))
            }
        }
    }
    // The "hidden:" prefix keeps these keys distinct from the active-row ids and the header key,
    // since lazy list keys must be unique.
    items(
        hiddenNodes.size,
        key = { "hidden:${hiddenNodes[it].id}" },
        itemContent = { GraphNodeItem(hiddenNodes, state, actions, it) },
    )
}

/*
 * Builds the graph screen from one shared GraphState, with the camera animated through a
 * GraphCameraMotion bound to that state. Keyed effects do the screen's timed work: the one-time
 * fit per fit token, camera travel to a focused node and back, auto-clearing notices and debounced
 * search. Layers are drawn in order: canvas, header, floating controls, node card or sheet, other
 * sheets, then the guide overlay on top. The measured header height pads the canvas and positions
 * top banners. The collapsed node card's measured height lifts the canvas buttons above it.
 */
/**
 * Graph screen body: the canvas with its camera effects, the header, the floating
 * controls, the sheets and the guide overlay.
 */
@Composable
fun GraphSurface(state: GraphState, actions: GraphActions, tablet: Boolean = false, listHint: Boolean = false) {
    val palette = LocalNotesPalette.current
    val density = LocalDensity.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reducedMotion = remember { AppSettings.reducedMotion(context) }
    // A new state or screen density builds a new motion object, so camera animations always act on
    // the current state.
    val motion = remember(state, density) { GraphCameraMotion(state, scope, density, reducedMotion) }
    // Lets the once-remembered closeGuide reach the latest actions instead of those from the first
    // composition.
    val currentActions = rememberUpdatedState(actions)

    // Keyed on whether the canvas has a width, so a fit requested before layout runs once the
    // canvas is measured. Recording the handled token in fitted stops later recompositions from
    // refitting. A camera the user has moved is left alone.
    LaunchedEffect(state.fitToken, state.canvas.width > 0) {
        if (state.fitToken != state.fitted && state.canvas.width > 0) {
            state.fitted = state.fitToken
            if (!state.moved) state.fit()
        }
    }
    // The last key turns true once the travel target has a position, which restarts the effect so
    // travel can run after layout places the node.
    LaunchedEffect(state.selected, state.travel, state.canvas.width > 0, state.travel.let { it != null && state.positions.index.containsKey(it) }) {
        if (state.selected == null) {
            state.home = null
            return@LaunchedEffect
        }
        // Nothing happens unless the pending travel is for the selected node. If focusTarget
        // returns null, travel stays set and is tried again when a key changes.
        val focus = state.travel?.takeIf { it == state.selected } ?: return@LaunchedEffect
        val target = state.focusTarget(focus) ?: return@LaunchedEffect
        state.travel = null
        // The camera is saved only on the first focus. Focusing node A and then node B still
        // returns to where the camera was before A.
        if (state.home == null) state.home = state.scale to state.offset
        motion.travel(target.first, target.second)
    }

    // Leaves the focused node and moves the camera back to where it was before focusing.
    val leaveFocus: () -> Unit = {
        val home = state.home
        state.home = null
        state.select(null)
        home?.let { (scale, offset) -> motion.travel(scale, offset) }
    }

    val closeGuide = remember(state, currentActions) {
        {
            // Checking the flag first means guideSeen is reported once, even if a tap and Back
            // both close the guide.
            if (state.guide) {
                state.guide = false
                currentActions.value.guideSeen()
            }
        }
    }
    val showGuide = state.guide && state.data.nodes.isNotEmpty()
    // A new notice restarts this effect and cancels the pending delay, so each notice gets its own
    // full four seconds.
    LaunchedEffect(state.notice) {
        if (state.notice == null) return@LaunchedEffect
        delay(4000)
        state.notice = null
    }
    // Any change to the data, text or filters cancels the running effect during the 180 ms delay.
    // Search therefore runs only after typing pauses, and it returns at most 5 hits.
    LaunchedEffect(state.data, state.search, state.searching, state.query.tasks, state.query.flows) {
        if (!state.searching || state.search.isBlank()) {
            state.hits = GraphSearch.Result.empty
            return@LaunchedEffect
        }
        delay(180)
        state.hits = GraphSearch.search(state.data, state.search, 5, state.query)
    }

    // Heights measured at run time from the header column and the collapsed node card.
    var topInset by remember { mutableStateOf(0.dp) }
    var bottomInset by remember { mutableStateOf(0.dp) }
    // Bottom clearance for the canvas buttons and list hint: 96 dp on phones, 16 dp on tablets.
    val headerPad = if (tablet) 16.dp else 96.dp
    Box(
        Modifier
            .fillMaxSize()
            .background(palette.canvas)
            .testTag("graph-screen")
            .then(
                if (showGuide) {
                    // While the guide is shown, the first touch down anywhere on the screen closes
                    // it.
                    Modifier.pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            closeGuide()
                        }
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = topInset, bottom = if (tablet) 0.dp else 80.dp)
                .clipToBounds(),
        ) {
            GraphCanvas(state, actions, density.density, motion, reducedMotion, closeGuide)
            GraphStatus(state = state, actions = actions)
        }

        Column(
            Modifier
                .background(palette.canvas)
                .onSizeChanged { topInset = with(density) { it.height.toDp() } },
            verticalArrangement = Arrangement.Top,
        ) {
            PaperHeader {
                if (!tablet) ModuleBar(3)
                GraphHeader(state, actions, tablet)
            }
            // While a node is selected, the focus bar takes the filters' place and offers the way
            // back to the saved camera.
            if (state.selected != null) GraphFocusBar(state, leaveFocus) else GraphFilters(state, actions)
            Box(Modifier.fillMaxWidth().height(1.dp).background(palette.edge))
        }

        val noSelection = state.selected == null && !state.searching
        val selectedCollapsed = state.selected != null && !state.expanded
        if ((noSelection || selectedCollapsed) && state.data.nodes.isNotEmpty()) {
            GraphCanvasButtons(
                state,
                actions,
                motion,
                Modifier.align(Alignment.BottomEnd).padding(
                    end = 16.dp,
                    bottom = when {
                        // Keeps the buttons above the collapsed card: a 120 dp card puts them 144
                        // dp from the bottom.
                        selectedCollapsed -> bottomInset + 24.dp
                        // With the list hint shown, the buttons sit 72 dp higher so they clear it.
                        listHint -> 72.dp + headerPad
                        else -> headerPad
                    },
                ),
            )
        }
        if (listHint && noSelection) GraphListHint(Modifier.align(Alignment.BottomCenter).padding(12.dp, 0.dp, 12.dp, headerPad), { state.listOpen = true })
        // imePadding keeps the search panel above the on-screen keyboard.
        if (state.searching) Box(Modifier.fillMaxSize().imePadding()) { GraphSearchPanel(state, actions) }
        if (!tablet && state.selected == null) {
            FloatingActionsBar(
                modifier = Modifier.align(Alignment.BottomCenter),
                onSearch = { state.searching = true },
            )
        }
        state.notice?.let { GraphNotice(text = it, modifier = Modifier.align(Alignment.TopCenter).padding(top = topInset + 12.dp)) }
        // The picks bar shares the top-centre slot with the notice, so it shows only when no
        // notice, sheet or search is open.
        if (state.picks.isNotEmpty() && state.sheet == null && state.notice == null && !state.searching) {
            GraphPicksBar(state = state, modifier = Modifier.align(Alignment.TopCenter).padding(top = topInset + 12.dp))
        }

        state.selected?.let {
            if (state.expanded) {
                GraphNodeSheet(state, actions)
            } else {
                GraphNodeCard(
                    state,
                    actions,
                    leaveFocus,
                    Modifier.align(Alignment.BottomCenter).onSizeChanged { bottomInset = with(density) { it.height.toDp() } },
                )
            }
        }
        // The sheet is a single value, so at most one of these sheets is open at a time.
        when (state.sheet) {
            GraphSheet.Config -> GraphConfigSheet(state, actions)
            GraphSheet.Views -> GraphViewsSheet(state, actions)
            GraphSheet.Tags -> GraphTagsSheet(state, actions)
            GraphSheet.Export -> GraphExportSheet(state, actions)
            GraphSheet.Context -> GraphContextSheet(state, actions)
            null -> Unit
        }
        GraphNodeMenu(state, actions)
        if (state.naming != null) GraphNamingSheet(state, actions)
        if (state.listOpen) GraphNodeList(state, actions)
        // Back closes the guide rather than leaving the screen while the guide is visible.
        if (showGuide) BackHandler(onBack = closeGuide)
        AnimatedVisibility(
            visible = showGuide,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(motionSpec(LocalReducedMotion.current, Motion.arrive(Motion.GraphGuideEnter))),
            exit = fadeOut(motionSpec(LocalReducedMotion.current, Motion.leave(Motion.GraphGuideExit))),
        ) {
            GraphGuide(closeGuide)
        }
    }
}

/*
 * Renders one graph node as a tappable list row with a kind-colored dot, a title and trailing
 * text, then a thin divider, and maps a node to a localized kind label. Colors come from
 * LocalNotesPalette, and each label passes a Spanish and an English string to tr.
 */
/**
 * The divider Box is emitted after the Row as a sibling, so stacked rows each get a line beneath
 * them.
 */
@Composable
fun GraphNodeRow(node: GraphNode, trailing: String, onClick: () -> Unit) {
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 20.dp)
            // Merge the row's children into a single accessibility node.
            .semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            Modifier
                .size(10.dp)
                .background(graphColor(node.kind, palette), CircleShape),
        )
        // Only tag nodes get a "#" prefix, and a blank title falls back to the untitled label.
        val tagPrefix = if (node.kind == GraphKind.Tag) "#" else ""
        NText(
            tagPrefix + node.title.ifBlank { tr("Sin título", "Untitled") },
            14,
            palette.text,
            modifier = Modifier.weight(1f),
            maxLines = 1,
        )
        NText(
            trailing,
            12,
            palette.ter,
            maxLines = 1,
        )
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(palette.alt))
}

/**
 * Kind checks run first, so reference decides only for other kinds, and any unmatched reference
 * falls to Folder.
 */
fun graphKindLabel(node: GraphNode): String = when {
    node.kind == GraphKind.Note -> tr("Nota", "Note")
    node.kind == GraphKind.Transcription -> tr("Transcripción", "Transcription")
    node.kind == GraphKind.Task -> tr("Tarea", "Task")
    node.kind == GraphKind.Card -> tr("Tarjeta", "Card")
    node.kind == GraphKind.Tag -> tr("Etiqueta", "Tag")
    node.reference == "task-project" -> tr("Proyecto", "Project")
    node.reference == "flow" -> tr("Flujo", "Flow")
    else -> tr("Carpeta", "Folder")
}
