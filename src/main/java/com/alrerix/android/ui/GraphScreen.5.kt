/*
 * Renders the graph screen's filter bar: a horizontally scrollable row with a type selector, a
 * relation selector and removable chips for an active tag or isolated node. It reads the current
 * query from GraphState. Every change goes through actions.query with a copy of that query that
 * alters one field, so the bar keeps no state of its own beyond its scroll position.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphRelationFilter
import com.alrerix.android.graph.GraphTypeFilter
import kotlin.ranges.coerceAtLeast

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
            label = tr("Tipo", "Type"),
            options = typeOptions.map { it.second },
            selected = typeOptions.indexOfFirst { it.first == q.type }.coerceAtLeast(0),
            active = q.type != GraphTypeFilter.All,
        ) { actions.query(q.copy(type = typeOptions[it].first)) }
        // The callback index maps back into relationOptions, so this list's order defines both the
        // labels shown and the values sent.
        GraphSelect(
            label = tr("Relación", "Relation"),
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
