/*
 * Animates moves between navigation places. Each frame, the live content is recorded into the
 * state's graphics layer and drawn together with a bitmap of the outgoing place. When the place
 * changes, PlaceTransition asks the state for a step and runs it. drawPlaces then reads the step's
 * progress and kind to slide, fade, zoom or grow the two pictures. PlaceBackHandler passes
 * predictive back events to the state: previewBack during the gesture, then commitBack before
 * onBack, settleBack afterwards, or cancelBack if the gesture is cancelled. While no step runs,
 * this lets the drawing show a shrinking preview over the place behind.
 */
package com.alrerix.android.ui

import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import androidx.activity.BackEventCompat
import androidx.activity.compose.BackHandler
import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalGraphicsContext
import androidx.compose.ui.unit.Density
import androidx.compose.ui.util.lerp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** The shell's place transition state, or null where there is none. */
val LocalShellPlaces = staticCompositionLocalOf<PlaceTransitionState?> { null }

/** The motion the enclosing place arrived with; [PlaceMotion.None] by default. */
val LocalPlaceArrival = compositionLocalOf { PlaceMotion.None }

/** Which animation a move from one place to another plays. */
fun placeMotion(
    reduced: Boolean,
    first: Boolean,
    from: Int,
    to: Int,
    expand: Boolean,
    collapse: Boolean,
    previewed: Boolean,
): PlaceMotion = when {
    reduced || first -> PlaceMotion.None
    // Branch order decides ties: a backward move that can collapse wins over a previewed back, and
    // a previewed back wins over every forward rule. For example, from 3 to 1 with collapse false
    // and previewed true gives BackCommit.
    to < from && collapse -> PlaceMotion.Collapse
    previewed -> PlaceMotion.BackCommit
    to > from && expand -> PlaceMotion.Expand
    to > from -> PlaceMotion.Forward
    // Equal depths reach the else branch and play Through.
    to < from -> PlaceMotion.Back
    else -> PlaceMotion.Through
}

/**
 * The layer drawn through a [android.graphics.Picture] into a bitmap. Null below API 28, when the
 * layer has no size or when the picture cannot be taken.
 */
fun snapshot(layer: GraphicsLayer, density: Density): ImageBitmap? {
    // Building a Bitmap from a Picture needs API 28, so older devices get no picture at all.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
    val size = layer.size
    // A layer that has not been laid out yet yields null instead of an empty bitmap.
    if (size.width <= 0 || size.height <= 0) return null
    return try {
        // Any exception while drawing the picture is logged and turned into null, so callers must
        // handle a missing picture.
        Bitmap.createBitmap(LayerPicture(layer, density)).asImageBitmap()
    } catch (e: Exception) {
        Log.w("PlaceTransition", "Place picture not taken", e)
        null
    }
}

/** Frees the picture's bitmap; a failure is only logged. */
internal fun recycle(picture: ImageBitmap) {
    try {
        // After recycling, the bitmap's pixels are gone and it must not be drawn again.
        picture.asAndroidBitmap().recycle()
    } catch (e: Exception) {
        Log.w("PlaceTransition", "Picture not recycled", e)
    }
}

@Composable
fun rememberPlaceTransitionState(): PlaceTransitionState {
    val graphics = LocalGraphicsContext.current
    val context = LocalContext.current
    // The state is keyed on the graphics context, so a new context creates a new state and the
    // dispose below releases the old live layer.
    val state = remember(graphics) { PlaceTransitionState(graphics) }
    // Releases the state's live layer when the state leaves composition or is replaced.
    DisposableEffect(state) {
        onDispose { graphics.releaseGraphicsLayer(state.live) }
    }
    // Keyed on both state and context, so the callback is always registered with the current
    // context and removed before it is replaced.
    DisposableEffect(state, context) {
        // Lets the state drop what it holds when the system runs low on memory.
        val memory = object : ComponentCallbacks {
            // Configuration changes need nothing here; only low memory matters.
            override fun onConfigurationChanged(newConfig: Configuration) {}

            override fun onLowMemory() {
                state.trim()
            }
        }
        context.registerComponentCallbacks(memory)
        onDispose { context.unregisterComponentCallbacks(memory) }
    }
    return state
}

/**
 * Shows [content] for [place] and animates between places, drawing the live content into the
 * state's layer and the outgoing picture around it.
 */
@Composable
fun PlaceTransition(
    place: Any?,
    depth: Int,
    modifier: Modifier = Modifier,
    state: PlaceTransitionState = rememberPlaceTransitionState(),
    background: Color = Color.Unspecified,
    container: Color = Color.Unspecified,
    order: Int? = null,
    content: @Composable () -> Unit,
) {
    // These are written on every recomposition, so drawing always uses the current reduced-motion
    // setting and density.
    state.reduced = LocalReducedMotion.current
    state.density = LocalDensity.current
    // A new step is made only when the state or the place changes. Depth and order are read only
    // at that moment, and recomposing with the same place keeps the running step.
    val step = remember(state, place) { state.arrive(place, depth, order) }
    // The step runs in a coroutine keyed to it, so a newer step cancels the older one's run.
    LaunchedEffect(step) { step.run() }
    Box(
        modifier
            .onPlaced { state.windowOffset = it.positionInWindow() }
            .drawWithContent {
                // The content goes into the live layer instead of straight to the screen, so
                // drawPlaces can move, fade and scale it.
                state.live.record { this@drawWithContent.drawContent() }
                drawPlaces(state, step, background, container)
            },
    ) {
        // Nested content sees this step's kind while it is not None; otherwise it sees the arrival
        // inherited from an enclosing place.
        val motion = LocalPlaceArrival.current
        CompositionLocalProvider(
            LocalPlaceArrival provides (if (step.kind != PlaceMotion.None) step.kind else motion),
            content,
        )
    }
}

private fun DrawScope.drawPlaces(
    state: PlaceTransitionState,
    step: PlaceStep,
    background: Color,
    container: Color,
) {
    val layer = state.live
    val progress = step.progress.value
    // Branches below lower the layer's alpha, so it is reset at the start of every frame.
    layer.alpha = 1f
    if (!step.running) {
        // At rest: only a predictive back in progress is drawn over the place behind.
        val back = state.back
        // back is how far a predictive back gesture has gone; zero or less means a plain draw.
        if (back <= 0f) {
            drawLayer(layer)
            return
        }
        if (background.isSpecified) drawRect(background)
        // The place behind is drawn full size, then the live place is drawn shrunk on top of it.
        state.behindNow()?.let { drawImage(it) }
        drawPreviewed(back, state.backEdge, fill = background) { drawLayer(layer) }
        return
    }
    if (background.isSpecified) drawRect(background)
    val outgoing = step.outgoing
    val slide = Motion.SharedAxisSlide.toPx()
    // The outgoing picture is gone by 35% progress; at progress 0.175 its alpha is 0.5.
    val fadeOut = (1f - progress / 0.35f).coerceIn(0f, 1f)
    when (step.kind) {
        PlaceMotion.Forward, PlaceMotion.Back -> {
            // The two pictures move the same way. At progress 0.5 the outgoing one is half a slide
            // behind and the live one is still half a slide ahead. The live picture fades in
            // between 10% and 50%, so progress 0.3 gives alpha 0.5.
            val direction = step.direction
            if (outgoing != null) {
                translate(left = -direction * slide * progress) {
                    drawImage(outgoing, alpha = fadeOut)
                }
            }
            layer.alpha = ((progress - 0.1f) / 0.4f).coerceIn(0f, 1f)
            translate(left = direction * slide * (1f - progress)) { drawLayer(layer) }
        }
        PlaceMotion.Module -> {
            val slideModules: DrawScope.() -> Unit = {
                val shift = Motion.ModuleShift.toPx() * step.direction
                if (outgoing != null) {
                    translate(left = -shift * progress) {
                        // In a module move the outgoing picture fades out by 40% and the live one
                        // fades in by 60%.
                        drawImage(outgoing, alpha = (1f - progress / Motion.ModuleFadeOut).coerceIn(0f, 1f))
                    }
                }
                layer.alpha = (progress / Motion.ModuleFadeIn).coerceIn(0f, 1f)
                translate(left = shift * (1f - progress)) { drawLayer(layer) }
            }
            val path = state.steadyPath()
            // With no steady areas, the whole frame slides.
            if (path == null) {
                slideModules()
                return
            }
            // Steady areas are left out of the slide and drawn still from the live layer.
            clipPath(path, ClipOp.Difference) { slideModules() }
            // slideModules lowered the alpha, so it goes back to full: steady areas show live
            // content without fading or moving.
            layer.alpha = 1f
            clipPath(path) { drawLayer(layer) }
        }
        PlaceMotion.Through -> {
            if (outgoing != null) drawImage(outgoing, alpha = fadeOut)
            // The live place waits until 20% progress, then zooms from 0.92 to 1 around the
            // centre; at 0.6 the alpha is 0.5 and the zoom 0.968.
            layer.alpha = ((progress - 0.2f) / 0.8f).coerceIn(0f, 1f)
            val zoom = lerp(Motion.FadeThroughScale, 1f, progress)
            scale(scaleX = zoom, scaleY = zoom, pivot = center) { drawLayer(layer) }
        }
        PlaceMotion.BackCommit -> {
            // The new place is drawn flat underneath. The outgoing picture starts from the preview
            // pose it had when the back was committed, then moves up to one shared-axis slide
            // toward its edge while fading out.
            drawLayer(layer)
            val fade = (1f - progress).coerceIn(0f, 1f)
            if (outgoing != null) {
                drawPreviewed(step.fromBack, step.edge, progress, background, fade) {
                    drawImage(outgoing, alpha = fade)
                }
            }
        }
        PlaceMotion.Expand -> {
            if (outgoing != null) drawImage(outgoing)
            // The outgoing place is darkened with up to 20% black as the container grows.
            drawRect(Color.Black, alpha = progress.coerceIn(0f, 1f) * Motion.ExpandScrim)
            // With no origin the container starts at full size, so only the corners and the fades
            // change.
            val from = step.origin ?: Rect(Offset.Zero, size)
            val bounds = lerpRect(from, Rect(Offset.Zero, size), progress)
            drawContainer(
                bounds,
                lerp(step.corner, 0f, progress.coerceIn(0f, 1f)),
                container.takeOrElse(background),
            ) {
                if (outgoing != null) {
                    // The outgoing picture is stretched from the origin to the current bounds. The
                    // live layer keeps its aspect ratio and is scaled by width only.
                    drawStretched(from, bounds) { drawImage(outgoing, alpha = fadeOut) }
                }
                // The live place fades in between 15% and 60% progress.
                layer.alpha = ((progress - 0.15f) / 0.45f).coerceIn(0f, 1f)
                drawStretched(Rect(Offset.Zero, size), bounds, keepRatio = true) { drawLayer(layer) }
            }
        }
        PlaceMotion.Collapse -> {
            drawLayer(layer)
            drawRect(Color.Black, alpha = (1f - progress).coerceIn(0f, 1f) * Motion.ExpandScrim)
            // The container shrinks from the back-preview rectangle to the origin. Its corner goes
            // from the preview corner, scaled by fromBack, to the step's corner.
            val preview = previewRect(size, step.fromBack, step.edge)
            val origin = step.origin ?: Rect(Offset.Zero, size)
            val bounds = lerpRect(preview, origin, progress)
            val corner = lerp(
                Motion.BackPreviewCorner.toPx() * step.fromBack,
                step.corner,
                progress.coerceIn(0f, 1f),
            )
            drawContainer(bounds, corner, container.takeOrElse(background)) {
                if (outgoing != null) {
                    drawStretched(Rect(Offset.Zero, size), bounds, keepRatio = true) {
                        drawImage(outgoing, alpha = (1f - progress / 0.5f).coerceIn(0f, 1f))
                    }
                }
                // The live layer starts to show at 40% progress. The saveLayer alpha fades the
                // whole stretched drawing as one group, and restore must always follow saveLayer.
                val reveal = ((progress - 0.4f) / 0.6f).coerceIn(0f, 1f)
                if (reveal > 0f) {
                    drawContext.canvas.saveLayer(bounds, Paint().apply { alpha = reveal })
                    drawStretched(origin, bounds) { drawLayer(layer) }
                    drawContext.canvas.restore()
                }
            }
        }
        PlaceMotion.None -> drawLayer(layer)
    }
}

/** The steady areas in local coordinates, or null when there are none. */
private fun PlaceTransitionState.steadyPath(): Path? {
    // An empty map gives null, so callers take the path without clipping.
    if (steady.isEmpty()) return null
    val path = Path()
    for (rect in steady.values) {
        // Steady rectangles are in window space. A rectangle at x=100 with a window offset of 40
        // lands at x=60 locally.
        path.addRect(rect.translate(-windowOffset))
    }
    return path
}

/** Marks this element as staying in place while places change around it. */
fun Modifier.steadyAcrossPlaces(): Modifier = this.then(SteadyElement)

private fun Color.takeOrElse(other: Color): Color = if (isSpecified) this else other

private val Color.isSpecified: Boolean get() = this != Color.Unspecified

/**
 * t is not clamped, so values outside 0..1 reach past a or b.
 */
private fun lerpRect(a: Rect, b: Rect, t: Float): Rect = Rect(
    lerp(a.left, b.left, t),
    lerp(a.top, b.top, t),
    lerp(a.right, b.right, t),
    lerp(a.bottom, b.bottom, t),
)

/** The shrunken, shifted rectangle a place takes while a predictive back is [back] far along. */
private fun DrawScope.previewRect(size: Size, back: Float, edge: Int): Rect {
    // At back 0.5 the scale is 0.95, so a width of 1000 becomes 950, centred with a 25px margin
    // before the shift.
    val scale = lerp(1f, Motion.BackPreviewScale, back)
    // Edge 1 is the right edge: the preview then moves to the left.
    val shift = (if (edge == 1) -1f else 1f) * back *
        (size.width / 20f - Motion.BackPreviewShift.toPx()).coerceAtLeast(0f)
    val width = size.width * scale
    val height = size.height * scale
    return Rect(
        Offset((size.width - width) / 2f + shift, (size.height - height) / 2f),
        Size(width, height),
    )
}

private fun DrawScope.drawPreviewed(
    back: Float,
    edge: Int,
    extra: Float = 0f,
    fill: Color = Color.Unspecified,
    fillAlpha: Float = 1f,
    draw: DrawScope.() -> Unit,
) {
    val side = if (edge == 1) -1f else 1f
    // extra pushes the preview further out by up to one shared-axis slide, toward the side given
    // by the edge.
    val rect = previewRect(size, back, edge).translate(Motion.SharedAxisSlide.toPx() * extra * side, 0f)
    val path = Path()
    val corner = Motion.BackPreviewCorner.toPx() * back
    path.addRoundRect(RoundRect(rect, CornerRadius(corner, corner)))
    clipPath(path) {
        if (fill.isSpecified) drawRect(fill, rect.topLeft, rect.size, fillAlpha)
        // The content is scaled by the width ratio and anchored at the rectangle's top-left
        // corner; the rounded clip trims any extra height.
        drawStretched(Rect(Offset.Zero, size), rect, keepRatio = true, draw)
    }
}

/** Draws [draw] mapped from [from] onto [to]; with [keepRatio] both axes use the horizontal scale. */
private fun DrawScope.drawStretched(
    from: Rect,
    to: Rect,
    keepRatio: Boolean = false,
    draw: DrawScope.() -> Unit,
) {
    // An empty source rectangle would divide by zero, so nothing is drawn.
    if (from.width <= 0f || from.height <= 0f) return
    val scaleX = to.width / from.width
    val scaleY = if (keepRatio) scaleX else to.height / from.height
    // The offset makes from's top-left land on to's top-left. With from.left 100, to.left 50 and
    // scale 0.5, the offset is 0 and x=100 maps to 50.
    translate(to.left - from.left * scaleX, to.top - from.top * scaleY) {
        scale(scaleX, scaleY, Offset.Zero) { draw() }
    }
}

/** Clips to [rect] with rounded corners, fills it with [color] when given and draws [content]. */
private fun DrawScope.drawContainer(
    rect: Rect,
    corner: Float,
    color: Color,
    content: DrawScope.() -> Unit,
) {
    // An empty container draws nothing, not even its fill.
    if (rect.width <= 0f || rect.height <= 0f) return
    val path = Path()
    path.addRoundRect(RoundRect(rect, CornerRadius(corner, corner)))
    clipPath(path) {
        if (color.isSpecified) drawRect(color, rect.topLeft, rect.size)
        content()
    }
}

/** Back handling for places: a predictive back when [state] is given and motion is not reduced. */
@Composable
fun PlaceBackHandler(state: PlaceTransitionState?, enabled: Boolean = true, onBack: () -> Unit) {
    val reduced = LocalReducedMotion.current
    // With no state, or with reduced motion, back has no preview and just calls onBack.
    if (state == null || reduced) {
        BackHandler(enabled, onBack)
        return
    }
    val scope = rememberCoroutineScope()
    // The handler outlives recompositions, so it reads the latest onBack through this updated
    // state.
    val current by rememberUpdatedState(onBack)
    PredictiveBackHandler(enabled) { progress: Flow<BackEventCompat> ->
        try {
            // Each gesture event updates the state's preview.
            progress.collect { event -> state.preview(event.progress, event.swipeEdge) }
        } catch (e: CancellationException) {
            // This coroutine is being cancelled, so the undo runs in the outer scope, and
            // rethrowing keeps the cancellation going.
            scope.launch { state.settleBack() }
            throw e
        }
        // The commit happens before onBack runs. Settling is launched separately, so the handler
        // returns without waiting for it.
        state.commitBack()
        current()
        scope.launch { state.settleBack() }
    }
}

/** Back handling for a sheet whose visibility is [shown]. */
@Composable
fun SheetBackHandler(shown: Animatable<Float, *>, enabled: Boolean = true, onDismiss: () -> Unit) {
    if (LocalReducedMotion.current) {
        BackHandler(enabled, onDismiss)
        return
    }
    val scope = rememberCoroutineScope()
    val current by rememberUpdatedState(onDismiss)
    PredictiveBackHandler(enabled) { progress: Flow<BackEventCompat> ->
        try {
            // The sheet follows the gesture: progress 0.3 leaves it 0.7 shown.
            progress.collect { event -> shown.snapTo(1f - event.progress) }
        } catch (e: CancellationException) {
            // A cancelled gesture animates the sheet back to fully shown, outside the cancelled
            // coroutine.
            scope.launch { shown.animateTo(1f) }
            throw e
        }
        current()
        // After onDismiss, the sheet animates to hidden in the outer scope.
        scope.launch { shown.animateTo(0f) }
    }
}
