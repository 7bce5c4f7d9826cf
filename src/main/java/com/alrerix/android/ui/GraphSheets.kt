/*
 * The sheets and overlays of the graph screen, each reading GraphState and sending its work to
 * GraphActions: the settings sheet (node sizing and display toggles), saved views, tags (rename,
 * color, merge), image and data export, the context export of a node or selection, the node's
 * long-press menu, the naming prompt, and the selected node's collapsed card and expanded reader.
 * Closing a sheet clears state.sheet; the naming prompt clears state.naming.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphConfig
import com.alrerix.android.graph.GraphContextFormat
import com.alrerix.android.graph.GraphExportFormat
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphNode

/** One settings line with a switch; the whole line toggles it. */
@Composable
private fun GraphToggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The switch and the rest of the row both flip the value, and the row sends !checked, so both
    // paths report the opposite of the value the row was drawn with.
    SettingsRow(
        title = title,
        toggle = { LibrarySwitch(checked, onChange, label = title) },
        onClick = { onChange(!checked) },
    )
}

/** Node sizing and display toggles; every change is saved through actions.config at once. */
@Composable
fun GraphConfigSheet(state: GraphState, actions: GraphActions) {
    // Each change copies this config as read in the current composition and sends the whole object
    // to actions.config, so one change keeps the other settings at their values as of this read.
    val config = state.query.config
    HalfSheet(title = tr("Configurar el grafo", "Graph settings"), onDismiss = { state.sheet = null }, scrollable = true) {
        // Only SIZE_TEXT shows the second tab; any other sizeMode shows the first, and choosing
        // the first tab writes SIZE_DEGREE.
        PillTabs(
            listOf(tr("Por conexiones", "By connections"), tr("Por texto", "By text")),
            if (config.sizeMode == GraphConfig.SIZE_TEXT) 1 else 0,
            onSelect = { actions.config(config.copy(sizeMode = if (it == 1) GraphConfig.SIZE_TEXT else GraphConfig.SIZE_DEGREE)) },
        )
        // Each toggle changes one field of the copy; flipping "Show tags" sends the config with
        // showTags changed and every other field as read above.
        GraphToggle(tr("Mostrar el tipo", "Show the type"), config.showType) { actions.config(config.copy(showType = it)) }
        GraphToggle(tr("Mostrar etiquetas", "Show tags"), config.showTags) { actions.config(config.copy(showTags = it)) }
        GraphToggle(tr("Mostrar conexiones", "Show connection counts"), config.showDegree) { actions.config(config.copy(showDegree = it)) }
        GraphToggle(tr("Unir por etiquetas compartidas", "Link shared tags"), config.linkSharedTags) { actions.config(config.copy(linkSharedTags = it)) }
        GraphToggle(tr("Detectar [[enlaces]]", "Detect [[links]]"), config.detectWikilinks) { actions.config(config.copy(detectWikilinks = it)) }
        GraphToggle(tr("Relaciones entre notas, tareas y tarjetas", "Relations between notes, tasks and cards"), config.entityRelations) {
            actions.config(config.copy(entityRelations = it))
        }
    }
}

/** Saved views: apply one, rename or delete it, or save the current graph as a new view. */
@Composable
fun GraphViewsSheet(state: GraphState, actions: GraphActions) {
    val views = state.views
    HalfSheet(title = tr("Vistas guardadas", "Saved views"), onDismiss = { state.sheet = null }, scrollable = true) {
        // The bar shows during the first load and while a change to the views is in flight.
        if (views.loading || views.busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 20.dp))
        views.error?.let { NText(it, 13, LocalNotesPalette.current.err, modifier = Modifier.padding(horizontal = 20.dp)) }
        // The empty message needs loaded as well as no rows, so an unfinished first load does not
        // claim there are no views.
        if (views.loaded && views.rows.isEmpty()) {
            NText(tr("Aún no guardas vistas.", "No saved views yet."), 14, LocalNotesPalette.current.ter, modifier = Modifier.padding(20.dp))
        }
        // Tapping a view applies it and closes the sheet. The pencil opens the naming prompt with
        // the view's id, which GraphNamingSheet reads as a rename.
        views.rows.forEach { view ->
            OptionRow(
                LibraryAction(
                    "bookmark",
                    label = view.name,
                    detail = tr("{0} nodos", "{0} nodes", graphCount(view.nodeCount)),
                    click = { actions.applyView(view); state.sheet = null },
                ),
                selected = views.active == view.id,
                trailing = {
                    TouchIcon("edit", tr("Renombrar", "Rename")) { state.naming = GraphNaming("view", view.id, view.name) }
                    TouchIcon("delete", tr("Eliminar", "Delete")) { actions.deleteView(view) }
                },
            )
        }
        // A null id makes the naming prompt title itself "Save view" and call actions.saveView
        // instead of renaming.
        OptionRow(
            LibraryAction(
                "bookmark_add",
                label = tr("Guardar esta vista", "Save this view"),
                click = { state.naming = GraphNaming("view", null, "") },
            ),
        )
    }
}

/** The tags in the graph; each can be renamed, recolored or merged into another tag. */
@Composable
fun GraphTagsSheet(state: GraphState, actions: GraphActions) {
    // Synthetic tag nodes are left out. Titles are lowercased for sorting, so "alpha" comes before
    // "Beta".
    val tags = state.data.nodes.filter { it.kind == GraphKind.Tag && !it.synthetic }.sortedBy { it.title.lowercase() }
    // open holds the id of the tag whose menu is showing, so at most one menu is open. Both values
    // live only while the sheet stays composed.
    var open by remember { mutableStateOf<String?>(null) }
    // merging holds the tag chosen as the merge source while the user picks a target; null means
    // the normal list shows.
    var merging by remember { mutableStateOf<GraphNode?>(null) }
    HalfSheet(title = tr("Etiquetas", "Tags"), onDismiss = { state.sheet = null }, scrollable = true) {
        // The delegated var is copied into a local so it can be smart-cast to non-null below.
        val source = merging
        if (source != null) {
            NText(tr("Fusionar #{0} con:", "Merge #{0} with:", source.title), 14, modifier = Modifier.padding(20.dp, 8.dp))
            // The source tag is not offered as its own target. A tap sends mergeTags with the
            // source and target raw ids, then clears merging to go back to the list.
            tags.filter { it.id != source.id }.forEach { target ->
                GraphNodeRow(target, "") {
                    actions.tag("mergeTags", source.rawId, target.rawId)
                    merging = null
                }
            }
            // Leaving the content lambda here makes merge mode replace the tag list, the empty
            // message and the new-tag row.
            return@HalfSheet
        }
        if (tags.isEmpty()) NText(tr("No hay etiquetas en el grafo.", "There are no tags in the graph."), 14, LocalNotesPalette.current.ter, modifier = Modifier.padding(20.dp))
        tags.forEach { tag ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tapping a tag opens its menu instead of acting at once; its color, or an empty
                // string when it has none, is passed as the row's detail.
                Column(Modifier.weight(1f)) { GraphNodeRow(tag, tag.color.orEmpty()) { open = tag.id } }
                DropdownMenu(expanded = open == tag.id, onDismissRequest = { open = null }) {
                    // Each item closes the menu before it hands the work to the naming prompt or
                    // to merge mode.
                    DropdownMenuItem(text = GraphSheetsLambdas.renameItem, onClick = {
                        open = null
                        state.naming = GraphNaming("tag", tag.rawId, tag.title)
                    })
                    // The prompt starts from the tag's current color, or empty text when it has
                    // none, and saves it with setTagColor.
                    DropdownMenuItem(text = GraphSheetsLambdas.colorLabel, onClick = {
                        open = null
                        state.naming = GraphNaming("tag-color", tag.rawId, tag.color.orEmpty())
                    })
                    // This switches the sheet into merge mode with this tag as the source.
                    DropdownMenuItem(text = GraphSheetsLambdas.mergeWithAnother, onClick = {
                        open = null
                        merging = tag
                    })
                }
            }
        }
        // kind "tag-new" with a null id makes the naming prompt send createTag with the typed
        // name.
        OptionRow(LibraryAction("new_label", label = tr("Nueva etiqueta", "New tag"), click = { state.naming = GraphNaming("tag-new", null, "") }))
    }
}

/** Exports the graph as an image or as data; the saved file can then be shared. */
@Composable
fun GraphExportSheet(state: GraphState, actions: GraphActions) {
    val export = state.export
    HalfSheet(title = tr("Exportar el grafo", "Export the graph"), onDismiss = { state.sheet = null }, scrollable = true) {
        // One row per export format. PNG and PDF get the image icon and the rest the data icon.
        // Taps are ignored while any export is busy, and only the busy format shows the progress
        // label.
        GraphExportFormat.entries.forEach { format ->
            OptionRow(
                LibraryAction(
                    if (format == GraphExportFormat.PNG || format == GraphExportFormat.PDF) "image" else "data_object",
                    label = format.name,
                    detail = if (export.busy == format) tr("Exportando…", "Exporting…") else null,
                    click = { if (export.busy == null) actions.export(format) },
                ),
                selected = export.format == format && export.saved != null,
            )
        }
        // A row counts as selected only when its format was the last export and a file was saved.
        export.error?.let { NText(it, 13, LocalNotesPalette.current.err, modifier = Modifier.padding(horizontal = 20.dp)) }
        // The share row appears only once an export has produced a file.
        export.saved?.let { saved ->
            OptionRow(LibraryAction("share", label = tr("Compartir {0}", "Share {0}", saved.name), click = { actions.launch(shareIntent(saved)) }))
        }
    }
}

/** The share chooser for a saved export file. */
private fun shareIntent(saved: SavedExport): android.content.Intent =
    android.content.Intent.createChooser(
        android.content.Intent(android.content.Intent.ACTION_SEND)
            .setType(saved.mime)
            .putExtra(android.content.Intent.EXTRA_STREAM, saved.uri)
            .addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION),
        saved.name,
    )

/** Exports the notes around a node, the picks or the visible graph as context files. */
@Composable
fun GraphContextSheet(state: GraphState, actions: GraphActions) {
    // Without a context the sheet draws nothing. Closing cancels a running export before it clears
    // both the context and the sheet.
    val context = state.context ?: return
    val close = { if (context.running) actions.cancelContext(); state.context = null; state.sheet = null }
    HalfSheet(title = tr("Exportar contexto", "Export context"), onDismiss = close, scrollable = true) {
        // Roots and skipped nodes are counted against the current graph data; the skipped line
        // shows only when at least one is left out.
        val roots = context.roots(state.data).size
        NText(tr("{0} nodos de partida · {1} saltos", "{0} starting nodes · {1} hops", roots, context.depth), 14, modifier = Modifier.padding(20.dp, 4.dp))
        val skipped = context.skipped(state.data)
        if (skipped > 0) NText(tr("{0} se omiten", "{0} left out", skipped), 13, LocalNotesPalette.current.ter, modifier = Modifier.padding(horizontal = 20.dp))
        // Tab index is depth minus one, clamped to 0..2, so a depth of 5 shows the "3" tab.
        // Picking tab index 1 stores depth 2 in a copy of the context.
        PillTabs(listOf("1", "2", "3"), (context.depth - 1).coerceIn(0, 2), onSelect = { state.context = context.copy(depth = it + 1) })
        if (context.running) {
            // With done 3 and total 12 the bar reads 0.25; a total of 0 shows 0f rather than
            // dividing by zero.
            LinearProgressIndicator(
                progress = { if (context.total > 0) context.done / context.total.toFloat() else 0f },
                modifier = Modifier.fillMaxWidth().padding(20.dp, 8.dp),
            )
            // While an export runs, the format rows give way to this cancel row.
            OptionRow(LibraryAction("close", label = tr("Cancelar", "Cancel"), click = { actions.cancelContext() }))
        } else {
            // Each format row starts an export in that format; the context's current format is
            // marked as selected.
            GraphContextFormat.entries.forEach { format ->
                OptionRow(
                    LibraryAction("description", label = format.name, click = { actions.exportContext(format) }),
                    selected = context.format == format,
                )
            }
        }
        context.error?.let { NText(it, 13, LocalNotesPalette.current.err, modifier = Modifier.padding(horizontal = 20.dp)) }
        // Sharing uses the same chooser as the graph export.
        context.saved?.let { saved ->
            OptionRow(LibraryAction("share", label = tr("Compartir {0}", "Share {0}", saved.name), click = { actions.launch(shareIntent(saved)) }))
        }
    }
}

/** The long-press menu of a node, anchored where the finger was. */
@Composable
fun GraphNodeMenu(state: GraphState, actions: GraphActions) {
    // A menu whose node is no longer in the graph data draws nothing.
    val menu = state.menu ?: return
    val node = state.data.node(menu.node) ?: return
    val close = { state.menu = null }
    // The popup is offset by the press position, truncated to whole pixels.
    Popup(offset = IntOffset(menu.at.x.toInt(), menu.at.y.toInt()), onDismissRequest = close) {
        Column(
            Modifier
                .background(LocalNotesPalette.current.raised, RoundedCornerShape(12.dp))
                .padding(vertical = 4.dp)
                .testTag("graph-node-menu"),
        ) {
            // Every item closes the menu first, then acts on the node resolved when the menu was
            // drawn.
            OptionRow(LibraryAction("open_in_new", label = tr("Abrir", "Open"), click = { close(); actions.open(node) }))
            OptionRow(LibraryAction("link", label = tr("Copiar enlace", "Copy link"), click = { close(); actions.copyLink(node) }))
            // The label follows whether the node is in state.pinned; actions.pin gets the id in
            // both cases.
            OptionRow(
                LibraryAction(
                    "push_pin",
                    label = if (node.id in state.pinned) tr("Soltar", "Unpin") else tr("Fijar", "Pin"),
                    click = { close(); actions.pin(node.id) },
                ),
            )
            // Isolating goes through actions.query with a copy of the current query whose isolate
            // is this node.
            OptionRow(LibraryAction("center_focus_strong", label = tr("Aislar", "Isolate"), click = { close(); actions.query(state.query.copy(isolate = node.id)) }))
            // The selection is changed in state here: the node is removed if already picked,
            // otherwise added.
            OptionRow(
                LibraryAction(
                    "add_task",
                    label = if (node.id in state.picks) tr("Quitar de la selección", "Remove from selection") else tr("Añadir a la selección", "Add to selection"),
                    click = { close(); state.picks = if (node.id in state.picks) state.picks - node.id else state.picks + node.id },
                ),
            )
            // The context sheet starts from this node alone, at the graph's current hop count.
            OptionRow(LibraryAction("hub", label = tr("Exportar contexto", "Export context"), click = { close(); state.openContext(node.id, GraphContextSource.Node, state.hops) }))
        }
    }
}

/** The naming prompt for a saved view or a tag: its field and the save action. */
@Composable
fun GraphNamingSheet(state: GraphState, actions: GraphActions) {
    // The text is remembered per naming value, so a new prompt starts from its own value while
    // typing survives recomposition.
    val naming = state.naming ?: return
    var text by remember(naming) { mutableStateOf(naming.value) }
    val close = { state.naming = null }
    // Any kind not listed, including "tag", is titled as a tag rename.
    val title = when (naming.kind) {
        "view" -> if (naming.id == null) tr("Guardar vista", "Save view") else tr("Renombrar vista", "Rename view")
        "tag-color" -> tr("Color de la etiqueta", "Tag color")
        "tag-new" -> tr("Nueva etiqueta", "New tag")
        else -> tr("Renombrar etiqueta", "Rename tag")
    }
    HalfSheet(title = title, onDismiss = close) {
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).testTag("graph-naming"),
        )
        // Save stays disabled for blank text, and the saved value is trimmed. Tag kinds other than
        // color and new send renameTag.
        PrimaryButton(
            tr("Guardar", "Save"),
            modifier = Modifier.padding(20.dp),
            enabled = text.isNotBlank(),
            onClick = {
                val value = text.trim()
                when (naming.kind) {
                    "view" -> {
                        // A view id is looked up among the loaded rows; if it is null or no row
                        // matches, a new view is saved under the typed name instead.
                        val view = naming.id?.let { id -> state.views.rows.firstOrNull { it.id == id } }
                        if (view != null) actions.renameView(view, value) else actions.saveView(value, null)
                    }
                    "tag-color" -> actions.tag("setTagColor", naming.id, value)
                    "tag-new" -> actions.tag("createTag", null, value)
                    else -> actions.tag("renameTag", naming.id, value)
                }
                close()
            },
        )
    }
}

/** Title, kind and counts of the selected node, shared by its card and its reader. */
@Composable
private fun GraphNodeSummary(state: GraphState, node: GraphNode) {
    // The one-hop neighbourhood includes the node itself, so a node with 3 neighbours yields 4
    // entries and shows 3 connections; an empty neighbourhood gives -1, clamped to 0 below.
    val p = LocalNotesPalette.current
    val links = state.neighborhood(node.id, 1).size - 1
    // A blank title shows as "Untitled".
    NText(node.title.ifBlank { tr("Sin título", "Untitled") }, 17, p.text, FontWeight.SemiBold, maxLines = 2)
    NText(
        graphKindLabel(node) + " · " + tr("{0} conexiones", "{0} connections", graphCount(links.coerceAtLeast(0))),
        13,
        p.ter,
    )
}

/** The collapsed card of the selected node: open it, expand the reader or leave the focus. */
@Composable
fun GraphNodeCard(state: GraphState, actions: GraphActions, leave: () -> Unit, modifier: Modifier = Modifier) {
    // Nothing is drawn when the selected id has no node in the graph data.
    val node = state.data.node(state.selected) ?: return
    val p = LocalNotesPalette.current
    // The outer 12 dp padding sits outside the background and click area, so only the rounded card
    // itself expands the reader.
    Column(
        modifier
            .fillMaxWidth()
            .padding(12.dp)
            .background(p.raised, RoundedCornerShape(16.dp))
            .clickable { state.expanded = true }
            .padding(16.dp)
            .testTag("graph-node-card"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        GraphNodeSummary(state, node)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Open is offered only for real nodes that are not tags.
            if (!node.synthetic && node.kind != GraphKind.Tag) {
                PrimaryButton(tr("Abrir", "Open"), modifier = Modifier.weight(1f)) { actions.open(node) }
            }
            TouchIcon("link", tr("Copiar enlace", "Copy link")) { actions.copyLink(node) }
            // Leaving the focus is handed to the caller through leave.
            TouchIcon("close", tr("Salir del foco", "Leave focus")) { leave() }
        }
    }
}

/** The expanded reader of the selected node: its summary, actions and its nearest neighbours. */
@Composable
fun GraphNodeSheet(state: GraphState, actions: GraphActions) {
    // Dismissing the reader only collapses it back to the card; the node stays selected.
    val node = state.data.node(state.selected) ?: return
    HalfSheet(onDismiss = { state.expanded = false }, scrollable = true) {
        Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            GraphNodeSummary(state, node)
        }
        if (!node.synthetic && node.kind != GraphKind.Tag) {
            OptionRow(LibraryAction("open_in_new", label = tr("Abrir", "Open"), click = { actions.open(node) }))
        }
        OptionRow(LibraryAction("link", label = tr("Copiar enlace", "Copy link"), click = { actions.copyLink(node) }))
        // The context sheet starts from this node at the graph's current hop count.
        OptionRow(LibraryAction("hub", label = tr("Exportar contexto", "Export context"), click = { state.openContext(node.id, GraphContextSource.Node, state.hops) }))
        // Neighbours one hop away, each reselecting the graph on itself.
        state.neighborhood(node.id, 1).keys.filter { it != node.id }.mapNotNull { state.data.node(it) }.forEach { next ->
            Row(Modifier.heightIn(min = 48.dp)) {
                // Each neighbour row shows its kind and selects that node with go set to true.
                Column(Modifier.weight(1f)) { GraphNodeRow(next, graphKindLabel(next)) { state.select(next.id, go = true) } }
            }
        }
    }
}
