package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphFailure
import com.alrerix.android.graph.GraphLayer
import com.alrerix.android.graph.GraphQuery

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
  GraphFailure.OFFLINE -> tr(
    "Sin conexión. Revisa tu internet e inténtalo de nuevo.",
    "Offline. Check your connection and try again.",
  )
  GraphFailure.AUTH -> tr(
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
