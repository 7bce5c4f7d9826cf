/*
 * Shows a warning banner above the graph when it is stale or only partly loaded. It picks a
 * Spanish or English message from the graph state and offers a retry control wired to the retry
 * action.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphFailure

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
