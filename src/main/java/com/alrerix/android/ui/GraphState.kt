/*
 * Holds the graph screen's state as Compose snapshot state, so composables reading a field
 * recompose when it changes. Selection, search, sheets and the map camera live side by side, and
 * `select` is the single place that resets per-note fields. The camera uses screen = world ×
 * `scale` + `offset`; `zoom`, `fit`, `focusTarget`, `recenter` and `restore` all solve that
 * equation for a new `offset`. Revealing a hidden note goes through `GraphActions.query`, with the
 * reveal set bounded by `REVEAL_MAX`.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import com.alrerix.android.graph.GraphCamera
import com.alrerix.android.graph.GraphData
import com.alrerix.android.graph.GraphFailure
import com.alrerix.android.graph.GraphLastNote
import com.alrerix.android.graph.GraphLayer
import com.alrerix.android.graph.GraphNode
import com.alrerix.android.graph.GraphPositions
import com.alrerix.android.graph.GraphQuery
import com.alrerix.android.graph.GraphSearch
import com.alrerix.android.graph.GraphView

class GraphState {
  var data by mutableStateOf(GraphData.empty)
  var view by mutableStateOf(GraphView.empty)
  var positions by mutableStateOf(GraphPositions.empty)
  /** What the graph should show. */
  var query by mutableStateOf(GraphQuery())

  var pinned by mutableStateOf<Set<String>>(emptySet())

  var loading by mutableStateOf(false)
  var issues by mutableStateOf<List<GraphLayer>>(emptyList())

  /** The server's matching total. */
  var total by mutableStateOf<Int?>(null)

  /** Load failure, if any. */
  var failure by mutableStateOf<GraphFailure?>(null)
  var stale by mutableStateOf(false)

  var settled by mutableStateOf(0)

  /** The open sheet. */
  var sheet by mutableStateOf<GraphSheet?>(null)
  var configTab by mutableStateOf(0)
  var views by mutableStateOf(GraphViewsState())

  var export by mutableStateOf(GraphExportState())

  /** The open context frame, set by [openContext]. */
  var context by mutableStateOf<GraphContextState?>(null)

  /** The in-progress concept-pick selection. */
  var picks by mutableStateOf<List<String>>(emptyList())

  var naming by mutableStateOf<GraphNaming?>(null)

  /** The foreground interaction: selection, tool tab, route target, search, list. */
  var selected by mutableStateOf<String?>(null)

  /** The note to travel to after a navigating [select]; null otherwise. */
  var travel by mutableStateOf<String?>(null)

  /** Cleared whenever the inspected note changes. */
  var tab by mutableStateOf(0)
  var routeTarget by mutableStateOf<String?>(null)
  var searching by mutableStateOf(false)
  var pickingRoute by mutableStateOf(false)
  var search by mutableStateOf("")
  var hits by mutableStateOf(GraphSearch.Result.empty)

  /** Whether the result list is open. */
  var listOpen by mutableStateOf(false)
  var notice by mutableStateOf<String?>(null)

  /** Map transform: zoom, pan offset and canvas size. */
  var scale by mutableStateOf(1f)
  var offset by mutableStateOf(Offset.Zero)
  var canvas by mutableStateOf(Size.Zero)
  var fitToken by mutableStateOf(0)
  /**
   * `fitted` and `moved` are plain fields, not snapshot state, so writing them never triggers
   * recomposition.
   */
  var fitted = 0
  var moved = false
  /** Default ring depth for [neighborhood]. */
  var hops by mutableStateOf(1)

  /** Reader card expanded. Reset on every selection. */
  var expanded by mutableStateOf(false)
  var menu by mutableStateOf<GraphMenu?>(null)

  /** Showcase guide visibility. */
  var guide by mutableStateOf(false)
  /**
   * Plain field, not snapshot state; starts at -1.
   */
  var guideClosedAt = -1L

  /** Remembered home framing: scale and offset. */
  var home: Pair<Float, Offset>? = null

  /**
   * Snapshots the current picks and the ids of all non-synthetic nodes, visible or hidden,
   * de-duplicated, into the context frame, then opens its sheet and clears the selection.
   */
  fun openContext(root: String?, source: GraphContextSource, depth: Int) {
    context = GraphContextState(
      root = root, picks = picks,
      visible = (view.nodes + view.hiddenNodes).filterNot { it.synthetic }.map { it.id }.distinct(),
      source = source, depth = depth,
    )
    sheet = GraphSheet.Context
    select(null)
  }

  /**
   * `travel` is set only when `go` is true; the tool tab, route target and card expansion are
   * always reset, so every selection, including clearing it, starts fresh.
   */
  fun select(id: String?, go: Boolean = false) {
    selected = id
    travel = if (go) id else null
    tab = 0; routeTarget = null; expanded = false
  }

  /**
   * Never navigates to something the graph isn't showing: a hidden newest
   * note is revealed first, and one missing from the view or layout is
   * reported instead of selected.
   */
  fun goToLastNote(opened: List<String>, none: String, hidden: (String) -> String, actions: GraphActions = GraphActions()) {
    // Steps in order: report `none` if there is no note, reveal it if the view hides it, report it
    // by title if it is missing from the view or the layout, otherwise close search and travel to
    // it.
    val note = GraphLastNote.pick(data, opened)
    if (note == null) {
      notice = none
      return
    }
    // Checked before the index lookup so a hidden note is revealed rather than reported as
    // missing.
    if (view.hiddenNodes.any { it.id == note.id }) {
      searching = false; search = ""
      reveal(note, actions)
      return
    }
    if (view.index[note.id] == null || positions.index[note.id] == null) {
      notice = hidden(note.title)
      return
    }
    searching = false; search = ""
    select(note.id, go = true)
  }

  fun reveal(node: GraphNode, actions: GraphActions) {
    if (view.hiddenNodes.none { it.id == node.id }) { select(node.id, go = true); return }
    // Removing and re-adding the id moves it to the end of the ordered set, so `takeLast` drops
    // the oldest reveals first; with 200 already revealed, adding one more drops the first.
    actions.query(query.copy(reveal = (query.reveal - node.id + node.id).toList().takeLast(REVEAL_MAX).toSet()))
    // Selects at once, without waiting for the new query to produce a view.
    select(node.id, go = true)
  }

  /**
   * Neighborhood rings: the focus note at 0 away, its linked notes at 1, and so
   * on, up to [hops].
   */
  fun neighborhood(id: String, hops: Int = this.hops): Map<String, Int> {
    // Breadth-first walk. A note keeps the first, smallest distance it gets, because the frontier
    // skips anything already in `distance`. For links A–B and B–C with hops 2, the result is A 0,
    // B 1, C 2. With hops below 1, only the focus note is returned.
    val distance = linkedMapOf(id to 0)
    var frontier = listOf(id)
    for (hop in 1..hops) {
      frontier = frontier
        .flatMap { data.relations(it).map { relation -> relation.node.id } }
        .filterNot { it in distance }
        .distinct()
      frontier.forEach { distance[it] = hop }
    }
    return distance
  }

  /** Keeps the focus point stationary while the zoom changes. */
  fun zoom(factor: Float, focus: Offset = Offset(canvas.width / 2f, canvas.height / 2f)) {
    // The offset is scaled by the clamped ratio, so at a limit the view stays still. Example:
    // scale 1, factor 2, focus (100,100), offset 0 gives next 2 and offset −100; world point 100
    // maps to 100·2 − 100 = 100, still under the finger.
    val next = (scale * factor).coerceIn(MIN_SCALE, MAX_SCALE)
    offset = focus - (focus - offset) * (next / scale)
    scale = next
  }

  /** Fits the current frame without changing the baseline. Empty/no-size safe. */
  fun fitTarget(padding: Float = 48f): Pair<Float, Offset>? {
    // Null when there are no nodes or the canvas has no width yet; the height is not checked.
    if (positions.ids.isEmpty() || canvas.width <= 0f) return null
    val (minX, minY, maxX, maxY) = positions.bounds()
    // The minimum span of 1 avoids division by zero for a single node; padding is added on both
    // sides.
    val spanX = (maxX - minX).coerceAtLeast(1f) + padding * 2
    val spanY = (maxY - minY).coerceAtLeast(1f) + padding * 2
    // The smaller ratio fits both axes. Example: canvas 1000×800 and bounds 904×304 give spans
    // 1000 and 400, so scale = min(1, 2) = 1. The cap is 1.6, not `MAX_SCALE`.
    val next = minOf(canvas.width / spanX, canvas.height / spanY)
      .coerceIn(MIN_SCALE, 1.6f)
    // Puts the midpoint of the bounds at the canvas center.
    return next to Offset(
      canvas.width / 2f - (minX + maxX) / 2f * next,
      canvas.height / 2f - (minY + maxY) / 2f * next,
    )
  }

  /**
   * Does nothing when `fitTarget` returns null; `home` is never touched.
   */
  fun fit(padding: Float = 48f) {
    fitTarget(padding)?.let { (next, nextOffset) ->
      scale = next
      offset = nextOffset
    }
  }

  /** Frames [id] at [FOCUS_Y] of the canvas height, zooming in to at least 1x. */
  fun focusTarget(id: String): Pair<Float, Offset>? {
    val index = positions.index[id] ?: return null
    if (canvas.width <= 0f) return null
    // Raises zoom below 1 to 1, keeps a larger zoom, and caps it at `MAX_SCALE`.
    val next = scale.coerceAtLeast(1f).coerceAtMost(MAX_SCALE)
    return next to Offset(
      canvas.width / 2f - positions.x[index] * next,
      canvas.height * FOCUS_Y - positions.y[index] * next,
    )
  }

  /** Re-ground on the selected note, or the whole map, keeping the current zoom. */
  fun recenter() {
    // The anchor is null when nothing is selected or the selected id has no position; the midpoint
    // of the bounds is used instead.
    val anchor = selected?.let(positions.index::get)
    val (cx, cy) = if (anchor != null) positions.x[anchor] to positions.y[anchor]
    else positions.bounds().let { (minX, minY, maxX, maxY) -> (minX + maxX) / 2 to (minY + maxY) / 2 }
    offset = Offset(canvas.width / 2f - cx * scale, canvas.height / 2f - cy * scale)
  }

  /**
   * The inverse of screen = world × `scale` + `offset`.
   */
  fun toWorld(screen: Offset) = (screen - offset) / scale

  /** The visible center in world units, plus the zoom. */
  fun camera() = GraphCamera(
    centerX = ((canvas.width / 2f - offset.x) / scale).toDouble(),
    centerY = ((canvas.height / 2f - offset.y) / scale).toDouble(),
    zoom = scale.toDouble(),
  )

  /** Re-anchors a remembered framing against the canvas actually on screen. */
  fun restore(camera: GraphCamera) {
    // Uses the current `canvas`, so it gives the intended framing only once the canvas size is
    // known.
    scale = camera.zoom.toFloat().coerceIn(MIN_SCALE, MAX_SCALE)
    offset = Offset(
      canvas.width / 2f - camera.centerX.toFloat() * scale,
      canvas.height / 2f - camera.centerY.toFloat() * scale,
    )
  }

  companion object {
    /**
     * The most revealed ids kept in `query.reveal`.
     */
    const val REVEAL_MAX = 200
    const val MIN_SCALE = 0.15f
    const val MAX_SCALE = 4f
    const val FOCUS_Y = 0.4f
  }
}
