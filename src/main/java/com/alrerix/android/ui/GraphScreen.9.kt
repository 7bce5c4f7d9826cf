/*
 * Renders and handles input for a zoomable graph canvas: nodes and edges are drawn in world
 * coordinates under a density, pan and zoom transform, then labels are laid out in screen pixels.
 * Hit tests turn a touch offset into world units through GraphState.toWorld and query the hit grid
 * held as the third element of the graph data triple. The radius is divided by the zoom so it
 * stays fixed on screen. The resulting index drives selection, opening the list for synthetic
 * nodes, or opening a menu. Drawing reads GraphState's scale, offset and selected id, plus an
 * animation progress that drives focus fading through nodeStrength.
 */
package com.alrerix.android.ui

import android.graphics.Paint
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import com.alrerix.android.graph.GraphConfig
import com.alrerix.android.graph.GraphKind
import com.alrerix.android.graph.GraphLabelBox
import com.alrerix.android.graph.GraphLabelPlacer
import com.alrerix.android.graph.GraphLegibility
import com.alrerix.android.graph.GraphNode
import com.alrerix.android.graph.GraphPositions
import com.alrerix.android.graph.GraphView
import kotlin.math.max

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
    val fadeIn = if (focus.isEmpty()) 1f else (progress / 200f).coerceIn(0f, 1f)
    // Nodes outside the focus dim from 1 toward 0.18 as fadeIn grows; at fadeIn 0.25 dimAlpha is
    // 0.795. Without focus it is the fixed 0.18 also used for unhighlighted nodes.
    val dimAlpha = if (focus.isEmpty()) 0.18f else 1f - 0.82f * fadeIn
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
            val faintAlpha = if (focus.isEmpty()) 0.07f else 0.2f - 0.13f * fadeIn
            val faintSegments = segments[2]
            val edgeColor = palette.edge2
            // Layers go back to front: faint solid and dashed first, then the normal ones at 0.2,
            // then two primary-coloured layers. Of those two, the first fades in with fadeIn and
            // the last is always opaque and wider.
            drawSegments(paint, scale, scope, faintSegments, edgeColor, faintAlpha, 1.2f)
            scope.drawPath(paths[3], palette.edge2, faintAlpha, dashed)
            val edgeAlpha = 0.2f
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
                            val emphasized = highlighted != null && nodeStrength(highlighted, focus, focusDepth, dimAlpha, progress, hopDelay, node.id) > 0.18f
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
    return if (focus.isEmpty()) { if (id in highlighted) 1f else 0.18f } else {
        val depth = focusDepth[id]
        when (depth) {
            null -> dimAlpha
            0 -> 1f
            // Nodes further from the focus fade in later, one hop delay per step.
            else -> ((progress - depth * hopDelay) / 200f).coerceIn(0f, 1f) * 0.82f + 0.18f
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
