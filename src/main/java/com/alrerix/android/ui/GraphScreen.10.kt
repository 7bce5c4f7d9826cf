/*
 * Picks the single status view for the graph screen from a GraphState and wires its buttons to
 * GraphActions. Branches are tested in order, so an empty dataset shows a loading text, then a
 * failure with retry, then a first-note prompt. Non-empty data shows an empty-view or incomplete
 * notice, or nothing when all is well.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alrerix.android.R
import com.alrerix.android.flows.tr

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
