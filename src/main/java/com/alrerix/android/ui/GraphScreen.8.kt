/*
 * Renders the note graph onto a single Canvas and turns its touch gestures and accessibility
 * actions into changes on GraphState and GraphActions. Each recomposition derives, through keyed
 * remember blocks, the highlight sets, the route trace, the neighbourhood, node radii, tag inks
 * and labels, and per-class edge geometry, so that unchanged inputs reuse the earlier results.
 * Gesture callbacks read the view, slot table, hit grid, positions and actions through
 * updated-state holders, so a touch after recomposition sees the current graph. Everything is
 * finally passed to drawCanvas, which paints inside the Canvas draw scope.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr
import com.alrerix.android.graph.GraphEdgeKind
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphLegibility
import com.alrerix.android.graph.GraphPaths
import com.alrerix.android.graph.graphNodeRadius
import com.alrerix.android.graph.graphTextRadius
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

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
        val reach = step * neighborhood.size + 200f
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
            val heaviest = view.nodes.maxOfOrNull { if (it.kind == GraphKind.Tag) 0L else nodeSize(it) } ?: 1L
            FloatArray(view.nodes.size) { slot ->
                val node = view.nodes[slot]
                // In text mode every tag gets the same radius of 9, whatever its degree.
                if (node.kind == GraphKind.Tag) 9f else graphTextRadius(nodeSize(node), heaviest)
            }
        }
    }
    // Titles use a smaller, normal-weight variant of the label style in the tertiary colour.
    val titleStyle = labelStyle.copy(color = palette.ter, fontSize = 10.sp, fontWeight = FontWeight.Normal)
    val degreeOrder = androidx.compose.runtime.remember(view, slotOf) {
        // The drawing order comes from node degrees, with legibilityRank, which takes the
        // neighbourhood slots, breaking ties.
        GraphLegibility.order(view.degree) { slot -> legibilityRank(slotOf, view, slot) }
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
            if (node.kind == GraphKind.Tag) byColor.getOrPut(node.color) { graphTagInk(node.color, palette) } else null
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
    val labelConstraints = Constraints(maxWidth = (132f * density).roundToInt())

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
            .onSizeChanged(androidx.compose.runtime.remember(state, density) { { canvasSized(state, density, it) } })
            .onGloballyPositioned(androidx.compose.runtime.remember { { coordinates -> windowOffset.value = coordinates.positionInWindow() } })
            .semantics(mergeDescendants = false) {
                contentDescription = canvasDescription
                customActions = actionList
            }
    Canvas(canvasModifier.graphGestures(
        state = state,
        motion = { motion },
        hitTest = androidx.compose.runtime.remember(state, currentHit) { { offset -> hitNode(state, currentHit, offset) } },
        nearestTo = androidx.compose.runtime.remember(state, currentHit) { { offset -> hitNodeNear(state, currentHit, offset) } },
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
        onSelectNode = androidx.compose.runtime.remember(state, currentHit) { { index -> selectNode(state, currentHit, index) } },
        onZoom = { zoomAt -> motion.zoomAround(2.0f, zoomAt) },
        onZoomOut = { zoomAt -> motion.zoomAround(0.5f, zoomAt) },
        onTouch = onTouch,
        onLongArrival = { vibrator.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress) },
        onNodeDrag = androidx.compose.runtime.remember(currentHit, currentActions) {
            { index, point, ending ->
                val node = currentHit.value.first.nodes.getOrNull(index)
                if (node != null) currentActions.value.drag(node.id, point.x, point.y, ending)
            }
        },
        onBadgeTap = androidx.compose.runtime.remember(currentHit, state) {
            { index, point -> handleTouch(currentHit, state, windowOffset, index, point) }
        },
        onEmptyTap = { state.menu = null },
    )) {
        // The canvas draw scope is passed in as scope; the clock, sets and pools computed above
        // are handed over as they are, without copying.
        drawCanvas(
            state = state,
            clock = radius,
            near = neighborhood,
            list = degreeOrder,
            view = view,
            slots = endpoints,
            indexMap = slotOf,
            positions = positions,
            density = density,
            noLocation = undetermined,
            inks = nodeInk,
            labels = displayLabel,
            measurer = measurer,
            style2 = labelStrong,
            style1 = labelStyle,
            constraints = labelConstraints,
            radii = nodeRadii,
            style3 = titleStyle,
            canvasColor = veil,
            stroke = edgeStroke,
            palette = palette,
            pair = segmentPools,
            paint = edgePaint,
            whiteAlpha = reach,
            stroke1 = hairline,
            set = highlightSet,
            weights = boost,
            maxRadius = step,
            config = config,
            scope = this,
        )
    }
}
